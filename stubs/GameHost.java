/*
 * Host stand-in: runs the game under Robolectric as a launcher would. It starts
 * AndroidClass with the update URL (-Dupdate.url), idles the main looper for a
 * bounded time, prints each dialog, presses the buttons named by -Dpress (labels,
 * comma-separated, e.g. 下载,取消; none: stop at the first dialog), and
 * prints the intent the app starts and the exitCallBack it hands back.
 * Not a test: run it explicitly (-Dtest=GameHost).
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import com.welnotor.huayangyeye.qihoo.AndroidClass;
import com.welnotor.huayangyeye.qihoo.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	@Test
	public void run() throws Exception {
		String url = System.getProperty("update.url");
		List<String> press = Arrays.asList(System.getProperty("press", "").split(","));
		System.out.println("start AndroidClass, update_url=" + url + ", press=" + System.getProperty("press"));
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(AndroidClass.EXTRA_UPDATE_URL, url);
		AndroidClass activity = Robolectric.buildActivity(AndroidClass.class, launch).setup().get();
		AlertDialog shown = null;
		String progress = null;
		boolean done = false;
		for (long end = System.currentTimeMillis() + 20000; !done && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != shown) {
				shown = dialog;
				System.out.println("dialog: " + shadowOf(dialog).getTitle()
						+ (dialog.findViewById(R.id.progress_text) == null ? " / " + shadowOf(dialog).getMessage() : ""));
				for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
					Button button = dialog.getButton(which);
					if (button == null || button.getText().length() == 0) {
						continue;
					}
					System.out.println("  button: " + button.getText());
					if (press.contains(button.getText().toString())) {
						System.out.println("  press: " + button.getText());
						button.performClick();
					}
				}
			}
			TextView text = shown == null ? null : (TextView) shown.findViewById(R.id.progress_text);
			if (text != null && !text.getText().toString().equals(progress)) {
				progress = text.getText().toString();
				System.out.println("  progress: " + progress);
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("startActivity: action=" + started.getAction()
						+ " data=" + started.getData() + " type=" + started.getType());
				done = true;
			}
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidClass")) {
				System.out.println(item.msg);
				done = true;
			}
			done |= press.get(0).isEmpty() && shown != null;
			Thread.sleep(50);
		}
	}
}
