/*
 * Follows the same three-group layout as PrintOptionGroupFactoryA but uses different group ids,
 * and its third group is a CustomOptionGroup rather than an extended one.
 */
package print.io;

import java.util.Arrays;
import java.util.List;

import print.io.beans.productvariants.Option;

public class PrintOptionGroupFactoryB
  extends GenericStepAdvisor
{
  public PrintOptionGroupFactoryB(StepHost steps)
  {
    super(steps); }
  
  @Override
  public int getOptionCount() { return 3; }
  
  @Override
  protected OptionGroup createOptionGroup(int index, List<Option> options)
  {
    if (index == 0) {
      return new BasicOptionGroup(this.host, options, "2ffe6079d40942a5ac69eddd7f1ccf0c");
    }
    if (index == 1) {
      return new BasicOptionGroup(this.host, options, "5927d683883e4b63923468d524f15a61");
    }
    if (index == 2) {
      return new CustomOptionGroup(this.host, options, "67a673fd52224aa6866aba1485508422");
    }
    // Any index other than 0, 1 or 2 yields null.
    return null;
  }
  
  @Override
  public int getGroupIndex(int index)
  {
    // For example, index 1 maps to 0 and index 5 maps to 2; only index 2 maps to 1.
    if ((index == 0) || (index == 1)) return 0;
    if (index == 2) return 1;
    return 2;
  }
  
  @Override
  public List<String> getGroupIds()
  {
    // The list holds the same three ids that createOptionGroup passes to its groups.
    return Arrays.asList(new String[] { "2ffe6079d40942a5ac69eddd7f1ccf0c", "67a673fd52224aa6866aba1485508422", "5927d683883e4b63923468d524f15a61" });
  }
}
