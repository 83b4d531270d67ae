/*
 * Carries out each proximity action on Android by showing toasts, web pages, videos, images,
 * sounds or pass files, or by sending a local push when the app cannot show content directly.
 * checkActionFire allows an action only after MOCA is initialized and at least five seconds after
 * the last fire, measured from _lastActionTimestamp. actionDidFired sets that timestamp, so
 * spacing only works if it runs after each fire. The foreground decision needs both an Active
 * application state and a non-null top-level activity, and a PushClicked situation is treated as
 * foreground. The event tracker is mostly called only once content is actually launched.
 */
package com.dortaro.moca.proximity.handler;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.CardProvider;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.ui.WebPageActivity;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default action handler
 */
public class DefaultActionHandler implements ActionHandler {

    /**
     * The tracker is read from the context once here, so every later report goes to that same
     * tracker object.
     */
    public DefaultActionHandler(MOCA.LibContext context) {
        _context = context;
        _eventTracker = _context.getTracker();
    }

    @Override
    public boolean checkActionFire(final Situation s, final Action action, final Object object, final Date time) {

        // Starts permissive and turns false on the first failed rule; before MOCA is initialized
        // nothing fires in any situation, including PushClicked.
        boolean doIt = true;
        if (!MOCA.initialized()) {
            doIt = false;
        } else if (_lastActionTimestamp != null) {
            // PushClicked skips the spacing check. Example: last fire at 10,000 ms and time 13,000
            // gives 3,000 < 5,000, so the action is blocked; time 15,000 gives 5,000, which is not
            // below the limit, so it fires. Once a timestamp exists, time must be non-null.
            if (s != Situation.PushClicked && (time.getTime() - _lastActionTimestamp) < _delayAfterActionMs) {
                // Prevent fast repeating of actions
                doIt = false;
            }
        }

        return doIt;
    }

    @Override
    public void actionDidFired(Situation s, Action action, Object object) {
        MLog.d("ACTION fired: " + action.getCaption() + ", situation: " + s + ", content: " + action.getContent());

        // Uses the current clock rather than the time passed to checkActionFire, so the spacing
        // counts from when the action really fired.
        _lastActionTimestamp = System.currentTimeMillis();
    }

    @Override
    public void didFiredShowLocalNotification(Situation s, Action action, String alert) {
        if (alert != null) {
            _eventTracker.trackActionDisplayed(action, "show_message", null, s);
            // A clicked push already showed this alert, so the app is only brought forward and no
            // second message appears.
            if (s == Situation.PushClicked) {
                bringAppToFront();
            } else {
                // In the foreground the alert becomes a toast; otherwise it is sent as a local
                // push with category "msg" and no auto-dismiss.
                if (isApplicationInForeground()) {
                    showMessageBox(action.getActionId(), alert);
                } else {
                    sendLocalPush(action.getActionId(), alert, false, "msg");
                }
            }
        }
    }

    // Convenience method used only here
    private static Uri toUri(String url) {
        return Uri.parse(url);
    }

    @Override
    public void didFiredOpenUrl(final Situation s, final Action action, final String urlString) {

        if (urlString != null) {
            // The scheme check runs on the trimmed, lowercased copy, but the http(s) viewer
            // receives the original string. Non-http URIs are launched trimmed, case preserved.
            final String url = urlString.trim().toLowerCase();
            // Any scheme beginning with "http" goes to the in-app viewer; everything else is
            // handed to the system as an ACTION_VIEW intent.
            if (url.startsWith("https") || url.startsWith("http")) {
                didFiredOpenUrlViewer(s, action, urlString);
            }
            else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.trim()));
                    // The intent is started from the Application context rather than an Activity,
                    // which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _context.getApplication().startActivity(intent);

                    // Tracking runs only after startActivity returns; if no app accepts the URI
                    // the exception is logged and nothing is tracked.
                    _eventTracker.trackActionDisplayed(action, "open_url", url, s);
                } catch (final Exception e) {
                    MLog.e("Invalid action URI: " + url, e);
                }
            }
        }
    }

    private void didFiredOpenUrlViewer(final Situation s, final Action action, final String url) {
        if (url != null) {
            // Here "open_url" is tracked with the original, untrimmed URL, while the non-http
            // branch tracks the trimmed lowercase copy.
            if (canShowInForeground(s)) {
                _eventTracker.trackActionDisplayed(action, "open_url", url, s);
                showWebViewWithUrl(getParentContext(s), action.getActionId(), url);
            }
            else {
                // In the background the action becomes a local push carrying its background alert
                // with no category; nothing is tracked here.
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    @Override
    public void didFiredShowHtml(final Situation s, final Action action, final String htmlContent) {

        if (htmlContent != null) {
            if (canShowInForeground(s)) {
                _eventTracker.trackActionDisplayed(action, "show_html", null, s);
                showWebViewWithHtml(getParentContext(s), action.getActionId(), htmlContent);
            }
            else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    @Override
    public void didFiredPlayVideo(final Situation s, final Action action, final String url) {

        if (url != null) {
            Context ctx = _context.getApplication();
            if (canShowInForeground(s)) {

                Intent intent = new Intent(Intent.ACTION_VIEW, toUri(url));
                try {
                    if (isYouTubeUri(url)) {
                        //  Youtube will handle it
                    } else {
                        intent.setDataAndType(Uri.parse(url), "video/*");
                    }
                    // setFlags replaces all intent flags, leaving only NEW_TASK, which the
                    // Application context requires.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);

                    _eventTracker.trackActionDisplayed(action, "play_video", url, s);
                } catch (final Exception ex) {
                    MLog.e("Invalid action URL: " + url, ex);
                }
            }
            else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    private static boolean isYouTubeUri(String link) {
        // The pattern is compiled on every call and matched case-insensitively; it accepts http or
        // https links on youtu.be or youtube.com followed by an 11-character id, and find() lets
        // the match start anywhere in the string.
        Pattern compiledPattern = Pattern.compile ("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(link);

        return matcher.find();
    }

    private Context getParentContext(final Situation s) {
        // The situation is not consulted; a PushClicked action fired while in the background gets
        // the Application context, which works because the web view intents add NEW_TASK.
        return (isApplicationInForeground()) ? _context.getTopLevelActivity() : _context.getApplication();
    }

    private boolean canShowInForeground(final Situation s) {
        return isApplicationInForeground() || s == Situation.PushClicked;
    }

    @Override
    public void didFiredShowImage(final Situation s, final Action action, String url) {
        if (url != null) {
            if (canShowInForeground(s)) {
                _eventTracker.trackActionDisplayed(action, "show_image", url, s);
                showWebViewWithUrl(getParentContext(s), action.getActionId(), url);
            }
            else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    @Override
    public void didFiredAddTag(final Situation s, final Action action, final String tagName, final String value) {
        // Unlike the other handlers there is no null check here, so tagName and value go to the
        // instance exactly as received, together with the action.
        Instance instance = _context.getInstance();
        instance.addTag(tagName, value, action);
    }

    @Override
    public void didFiredPlaySound(final Situation s, final Action action, final String soundName) {
        // We have to destroy the player if it's repeating action
        if (_player != null) {
            _player.stop();
            _player.release();
            _player = null;
        }
        // A null or empty name still stops any previous sound, then returns without playing or
        // tracking.
        if (soundName != null && soundName.length() != 0) {
            int maxPlayingInSec; // seconds
            try {
                // A numeric name is treated as a raw resource id and capped at 30 seconds; any
                // other name is resolved through Settings.System.getUriFor (for example a system
                // setting name) and capped at 3 seconds.
                int resid = Integer.parseInt(soundName);
                _player = MediaPlayer.create(_context.getApplication(), resid);
                maxPlayingInSec = 30;
            } catch (NumberFormatException e) {
                try {
                    Uri uri = Settings.System.getUriFor(soundName);
                    _player = MediaPlayer.create(_context.getApplication(), uri);
                    maxPlayingInSec = 3;
                } catch (NumberFormatException e2) {
                    MLog.e("Invalid sound resource id: " + soundName + " Expecting uri or resourceid (int).");
                    return;
                }
            }

            try {
                // MediaPlayer.create returns null when the source cannot be prepared, in which
                // case nothing plays and nothing is tracked.
                if  (_player != null) {
                    _player.setLooping(false);
                    // When the sound completes, the player releases itself and the field is
                    // cleared. The delayed stop then throws on the null field, and that exception
                    // is swallowed below.
                    _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.stop();
                            mp.release();
                            if (_player == mp) {
                                _player = null;
                            }
                        }
                    });

                    // new Handler() binds to the calling thread's Looper, so this method must run
                    // on a thread that has one, such as the main thread.
                    Handler mHandler = new Handler();
                    // The cap turns seconds into milliseconds: a resource sound is stopped after
                    // 30 * 1000 = 30,000 ms and a settings sound after 3,000 ms, unless it
                    // finished earlier.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                _player.stop();
                                _player.release();
                                _player = null;
                            } catch (Exception e) {
                                // The media player could have already been destroyed,
                                // ignore
                            }
                        }
                    }, maxPlayingInSec * 1000);

                    // Playback starts only after the completion listener and the delayed stop are
                    // in place, so even a very short sound is cleaned up.
                    _player.start();
                    _eventTracker.trackActionDisplayed(action, "play_sound", null, s);
                }
            } catch (NumberFormatException e) {
                MLog.e("Invalid sound resource id: " + soundName + " Expecting uri or resourceid (int).");
            }
        }
    }

    @Override
    public void didFiredShowCard(final Situation s, final Action action, final String url, CardProvider provider) {
        if (url != null) {
            if (canShowInForeground(s)) {
                // When the pass viewer is missing, the user is sent to the store and
                // launchPassWallet returns false, so only a real pass display is tracked.
                boolean launched = launchPassWallet(_context.getApplication(), toUri(url), true);
                if (launched) {
                    _eventTracker.trackActionDisplayed(action, "show_card", url, s);
                }
            }
            else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    @Override
    public void didFiredCustomAction(Situation s, Action action, String customAttribute) {
        //  Custom actions are left to the application's listener; nothing to do by default.
    }

    protected boolean isApplicationInForeground() {
        // Requiring a top-level activity means callers checked by this method get a non-null
        // activity from getTopLevelActivity at the time of the check.
        return _context.getApplicationState() == ApplicationState.Active && _context.getTopLevelActivity() != null;
    }

    protected void showMessageBox(String actionId, String message) {
        String title = SystemInfo.getAppName();
        showMessageBox(actionId, title, message);
    }

    protected void showMessageBox(final String actionId, final String title, final String message) {

        final Application app = _context.getApplication();

        final Activity topActivity = _context.getTopLevelActivity();
        // Toasts must be created on a Looper thread, so posting to the activity's UI thread lets
        // this method be called from any thread.
        topActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(topActivity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    protected void showWebViewWithUrl(Context ctx, String actionId, String urlString) {
        final Intent i = new Intent(ctx, WebPageActivity.class);
        // The target page and the action id travel as intent extras under these keys; the HTML
        // variant below uses a separate key for embedded content.
        i.putExtra("com.dortaro.moca.ui.ACTION_URL", urlString);
        i.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    protected void showWebViewWithHtml(Context ctx, String actionId, String htmlContent) {
        final Intent i = new Intent(ctx, WebPageActivity.class);
        i.putExtra("com.dortaro.moca.ui.ACTION_EMBEDDED_HTML", htmlContent);
        i.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    protected void sendLocalPush(String actionId, String alert, boolean autoDismiss) {
        _context.getPushManager().sendLocalPush(actionId, alert, autoDismiss, null, null);
    }

    protected void sendLocalPush(String actionId, String alert, boolean autoDismiss, String category) {
        _context.getPushManager().sendLocalPush(actionId, alert, autoDismiss, category, null);
    }

    protected void bringAppToFront() {
        // Reopen the app through its launch activity
        final Application app = _context.getApplication();
        // getLaunchIntentForPackage returns null when the package has no launcher activity, in
        // which case nothing is started.
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (it != null) {
            app.startActivity(it);
        }
    }

    // Passbook support

    /**
     * Launch the PassWallet ticket viewer if this app is installed
     * @param passUri - the uri of the pass file
     * @param launchGooglePlay - if true and PassWallet is not installed redirect user to Play Market
     * @return - returns false if PassWallet is not installed
     */
    private static boolean launchPassWallet(Context applicationContext, Uri passUri, boolean launchGooglePlay) {

        // Without a context nothing can be launched, so the result is false as if the viewer were
        // not installed.
        if (applicationContext == null) {
            return false;
        }

        String shareUrl = "http://play.google.com/store/apps/details?id=com.attidomobile.passwallet";
        String packageName = "com.attidomobile.passwallet";
        String className = "com.attidomobile.passwallet.activity.TicketDetailActivity";
        String intentKind = "application/vnd.apple.pkpass";

        boolean valid = false;
        PackageManager packageManager = applicationContext.getPackageManager();
        if (packageManager != null) {

            Intent launchIntent = new Intent();
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction(Intent.ACTION_VIEW);

            Intent mainAppIntent = packageManager.getLaunchIntentForPackage(packageName);
            // A non-null launch intent for the viewer's package is used as the test that the
            // viewer is installed.
            if (mainAppIntent != null) {
                //PassWallet is installed, launch it
                launchIntent.setClassName(packageName, className);
                launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                launchIntent.setDataAndType(passUri, intentKind);
                applicationContext.startActivity(launchIntent);
                valid = true;
            } else {
                if (launchGooglePlay) {
                    // If encoding fails the referrer stays empty and the store link is opened
                    // without it.
                    String strReferrer = "";
                    try {
                        strReferrer = "&referrer=" + URLEncoder.encode(passUri.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        MLog.wtf("Wrong passbook url encoding", e);
                    }
                    try {
                        // The market: scheme is tried first; when no store app handles it,
                        // ActivityNotFoundException switches to the web store page with the same
                        // referrer.
                        launchIntent.setData(Uri.parse("market://details?id=" + packageName + strReferrer));
                        applicationContext.startActivity(launchIntent);
                    } catch (ActivityNotFoundException anfe) {
                        launchIntent.setData(Uri.parse(shareUrl + strReferrer));
                        applicationContext.startActivity(launchIntent);
                    }
                }
            }
        }

        // True only when the viewer was launched; a store redirect or a missing package manager
        // yields false.
        return valid;
    }

    private MOCA.LibContext _context;
    private MediaPlayer _player;

    private EventTracker _eventTracker;
    /**
     * Null until the first fire, so the first action is never held back by spacing.
     */
    private Long _lastActionTimestamp = null;
    /**
     * Minimum gap in milliseconds between two non-push actions.
     */
    private long _delayAfterActionMs = 5000;
}
