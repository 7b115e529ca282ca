/*
 * Supplies a step advisor with three option groups, each built with its own fixed group id; the
 * first two are BasicOptionGroup instances and the third is an ExtendedOptionGroup.
 */
package print.io;

import java.util.Arrays;
import java.util.List;

import print.io.beans.productvariants.Option;

public class PrintOptionGroupFactoryA
  extends GenericStepAdvisor
{
  public PrintOptionGroupFactoryA(StepHost steps)
  {
    super(steps); }
  
  @Override
  public int getOptionCount() { return 3; }
  
  @Override
  protected OptionGroup createOptionGroup(int index, List<Option> options)
  {
    if (index == 0) {
      return new BasicOptionGroup(this.host, options, "27e30bf7f1e1454fabe05941c47e47c8");
    }
    if (index == 1) {
      return new BasicOptionGroup(this.host, options, "0d14875084904097a8d5f69133081692");
    }
    if (index == 2) {
      return new ExtendedOptionGroup(this.host, options, "2745aa0a75694c599809ea402185954d");
    }
    // Any index outside 0 to 2 gets no group and returns null.
    return null;
  }
  
  @Override
  public int getGroupIndex(int index)
  {
    // Indexes 0 and 1 both map to 0, index 2 maps to 1, and any other index, negatives included,
    // maps to 2.
    if ((index == 0) || (index == 1)) return 0;
    if (index == 2) return 1;
    return 2;
  }
  
  @Override
  public List<String> getGroupIds()
  {
    return Arrays.asList(new String[] { "27e30bf7f1e1454fabe05941c47e47c8", "0d14875084904097a8d5f69133081692", "2745aa0a75694c599809ea402185954d" });
  }
}
