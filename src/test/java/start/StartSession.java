package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * One session of the app for a person at the terminal. After each command it prints the texts of
 * the screen, then the warnings and errors that the app logged meanwhile, and writes a PNG of it to
 * target/start/. Commands: show, tap TEXT, type N TEXT (the N-th field of the list), back, allow,
 * away (leaves the app and comes back), finger enroll (the phone gets a fingerprint sensor with the
 * member's finger), finger right|wrong|cancel (answers the biometric prompt), quit. The phone's
 * clock runs while the person reads the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartSession {

    @Test
    public void run() throws Exception {
        Device.startWorkManager();
        Device.frontAndBackCameras();
        Device device = new Device().start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int shot = 0;
        try {
            // Starting with "show" prints the first screen before anything is read.
            String line = "show";
            while (line != null && !line.trim().equals("quit")) {
                // A limit of three keeps the TEXT of "type N TEXT" whole, spaces included.
                String[] words = line.trim().split("\\s+", 3);
                boolean done = true;
                switch (words[0]) {
                    case "tap":
                        // Everything after "tap" is the text, so texts with spaces can be tapped.
                        done = words.length > 1 && device.tap(line.trim().substring(4).trim());
                        break;
                    case "type":
                        // An N that is not all digits counts as nothing on screen, so it never
                        // reaches parseInt.
                        done = words.length > 2 && words[1].matches("\\d+") && device.type(Integer.parseInt(words[1]), words[2]);
                        break;
                    case "back":
                        device.back();
                        break;
                    case "allow":
                        done = device.allow();
                        break;
                    case "away":
                        device.leaveAndComeBack();
                        break;
                    case "finger":
                        // "enroll" succeeds when a sensor is given back; any other word is passed
                        // on as the answer to the prompt.
                        done = words.length > 1 && (words[1].equals("enroll") ? device.fingerprintSensor() != null : device.finger(words[1]));
                        break;
                    case "show":
                    // An empty line works as "show".
                    case "":
                        device.settle();
                        break;
                    default:
                        System.out.println("commands: show | tap TEXT | type N TEXT | back | allow | away"
                                + " | finger enroll|right|wrong|cancel | quit");
                }
                if (!done) {
                    System.out.println("(nothing like that on screen)");
                }
                System.out.println("----");
                for (String text : device.texts()) {
                    System.out.println(text);
                }
                // Only warnings and errors of this tag are printed, and clearing the log
                // afterwards leaves only the next command's entries.
                for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("QBASDK")) {
                    if (log.type >= Log.WARN) {
                        System.out.println("log: " + log.msg);
                    }
                }
                ShadowLog.clear();
                File png = device.png(new File("target/start/screen-" + (++shot) + ".png"));
                System.out.println("---- " + png.getPath());
                System.out.print("> ");
                System.out.flush();
                // The phone's clock is moved on by the time the person spent reading; for example,
                // five seconds at the prompt idles the main looper 5000 ms, so the app's timers
                // fire as on a phone.
                long shown = System.currentTimeMillis();
                // At the end of input this is null and the loop ends.
                line = in.readLine();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - shown));
            }
        } finally {
            // Stopped even when a command throws.
            device.stop();
        }
    }
}
