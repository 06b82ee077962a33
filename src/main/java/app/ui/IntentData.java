package app.ui;

/**
 * What an app's SdkHelper reads from the result intent of an activity that the SDK started, such
 * as a card scan; the SDK's own helper reads nothing and gives null.
 */
public class IntentData {
}
