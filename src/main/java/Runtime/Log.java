package Runtime;

/** The helper's log: hands each message to Android's log under one tag. */
public class Log {

    public static final String TAG = "DisplayUIHelper";

    public static void Log(String message) {
        android.util.Log.e(TAG, message);
    }
}
