package net.ixlavo.wordsearch;

public class Application extends android.app.Application {

    private static final String TAG = "Game/Application";

    // Used to load the 'app' library on application startup.
    static {
        // Runs once when the class is initialised, before any activity makes native calls.
        System.loadLibrary("app");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PlatformManager.onAppCreation(this);
    }
}
