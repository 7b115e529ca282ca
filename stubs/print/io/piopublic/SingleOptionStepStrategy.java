package print.io.piopublic;

/**
 * Stand-in for the print.io (Gooten) SDK's handling of an option step with a single choice.
 */
public enum SingleOptionStepStrategy {
    PRESELECT
}
