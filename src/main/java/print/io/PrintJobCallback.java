/*
 * Forwards job events to a JobController: finishing ends the controller's session, while any other
 * event first interrupts the controller and then reports a description of the event.
 */
package print.io;

final class PrintJobCallback
  implements JobEventListener
{
  private JobController owner;
  
  PrintJobCallback(JobController cb)
  {
    this.owner = cb;
  }
  
  @Override
  public final void onFinish()
  {
    String tag = JobController.TAG;
    this.owner.session.finish();
  }
  
  @Override
  public final void onEvent(JobEvent event)
  {
    this.owner.interrupt();
    
    JobNotifier.report(this.owner, EventMessages.describe(event.detail), 1);
  }
}
