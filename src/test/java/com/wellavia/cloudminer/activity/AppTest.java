/*
 * Robolectric tests that drive the screens end to end against the in-memory Firebase stubs. They
 * cover sign-in, password reset, sign-up, the dashboard header, mining start and stop, the bottom
 * tabs and the announcement popup. Helpers fill fields and tap views by their visible text. They
 * idle the paused main looper so that posted work, such as Task listeners and service ticks, runs.
 * They also read errors, visibility, icons and started components. Tests that sign up each use
 * their own email, since the stub refuses an email that already has an account.
 */
package com.wellavia.cloudminer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.wellavia.cloudminer.R;
import com.wellavia.cloudminer.fragments.InviteFragment;
import com.wellavia.cloudminer.fragments.RecentWithdrawalsFragment;
import com.wellavia.cloudminer.fragments.UpgradeFragment;
import com.wellavia.cloudminer.fragments.WithdrawFragment;
import com.wellavia.cloudminer.util.MiningService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The application context supplies the ANDROID_ID setting and the shared preferences that the
     * dashboard writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Fills the fields, taps the view that shows label and runs what that posts. */
    private static <T extends Activity> T tap(T activity, String label, Object... fieldsAndTexts) {
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((TextView) activity.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case. So the
        // first match in tree order is tapped, and get(0) throws if nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        // Idling for zero time runs work already posted, such as completion listeners of finished
        // Tasks, without moving the clock.
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        // This advances the looper's clock and runs every delayed post due within it. For example,
        // idle(15000) fires one mining tick of a 15000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The error that the field shows, or else its text. */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // The error is checked first, so a validation message wins over the typed text.
        return String.valueOf(view.getError() != null ? view.getError() : view.getText());
    }

    private static int visibility(Object screen, int id) {
        // Dialog and Activity share no findViewById type, hence the cast on each branch.
        return (screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id)).getVisibility();
    }

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reports the next
        // start and null once none are left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private SignupActivity signUp(String username, String email, String password) {
        // Fixing ANDROID_ID makes the stored deviceId "device-1", which the dashboard test expects
        // as "Your ID: device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        return tap(Robolectric.buildActivity(SignupActivity.class).setup().get(), "Sign up",
                R.id.edt_username, username, R.id.edt_email, email, R.id.edt_pass, password);
    }

    /** Signs "miner" up and opens the dashboard that sign-up starts. */
    private ActivityController<DashboardActivity> dashboard(String email) {
        // The intent that sign-up started is reused, so the dashboard opens exactly as the app
        // would open it.
        Intent intent = shadowOf(signUp("miner", email, "secret")).getNextStartedActivity();
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup();
    }

    private static void setValue(String path, Object value) {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // "<uid>" is swapped for the signed-in uid, e.g. "mining/<uid>/satoshi". Stub writes call
        // listeners at once, so assertions can follow directly.
        FirebaseDatabase.getInstance().getReference(path.replace("<uid>", uid)).setValue(value);
    }

    private static int icon(View view) {
        // The drawable's source resource id is compared with ids such as R.drawable.on and
        // R.drawable.off.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private boolean miningStarted() {
        // This reads the flag the dashboard keeps for a running miner; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("mining_prefs", 0).getBoolean("MINING_STARTED", false);
    }

    @Test
    public void signInFromTheLauncher() {
        // An existing account is needed so that the right password can succeed below.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This proves LoginActivity is the launcher entry of the package.
        assertEquals(".activity.LoginActivity", launch.getComponent().getShortClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        // Taps reuse one activity, so each later tap keeps the text typed earlier.
        assertEquals("Please provide email", text(tap(login, "Sign in"), R.id.edt_email));
        assertEquals("Please provide password", text(tap(login, "Sign in", R.id.edt_email, "ann@example.com"), R.id.edt_pass));
        // A wrong password must show the failure toast and start nothing.
        tap(login, "Sign in", R.id.edt_pass, "wrong");
        assertEquals("Email or Password are invalid", ShadowToast.getTextOfLatestToast());
        assertNull(next(login));

        // Spaces around the password still sign in, so the login screen trims the password as
        // sign-up does.
        tap(login, "Sign in", R.id.edt_pass, " secret ");
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals(".activity.DashboardActivity", next(login));
        assertTrue(login.isFinishing());
        // After finishing, the activity still handles taps, and next returns only the activity
        // each tap starts.
        assertEquals(".activity.SignupActivity", next(tap(login, "Sign up")));
        assertEquals(".activity.ForgotPasswordActivity", next(tap(login, "Forgot password?")));
    }

    @Test
    public void resetPassword() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret");
        // The cases are an empty email, a known account and an unknown one, each with the toast
        // expected.
        String[][] cases = {{"", "Please provide email"}, {"bob@example.com", "We have sent you mail to reset your password"},
                {"nobody@example.com", "Failed to send reset email"}};
        for (String[] c : cases) {
            // The toast history is cleared, so showedToast checks only this case's toast.
            ShadowToast.reset();
            ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
            ((TextInputLayout) screen.findViewById(R.id.emailTIL)).getEditText().setText(c[0]);
            // The screen finishes for any non-empty email, whether sending succeeds or fails, and
            // stays open for an empty one.
            assertEquals(!c[0].isEmpty(), tap(screen, "Reset password").isFinishing());
            assertTrue(ShadowToast.showedToast(c[1]));
        }
    }

    @Test
    public void signUpOpensTheDashboardAndSettings() {
        // An empty username must stop sign-up before any account is created.
        SignupActivity signup = signUp("", "new@example.com", "secret");
        assertEquals("Please provide username", text(signup, R.id.edt_username));
        // The username is filled now, so the next empty field, the email, reports the error.
        assertEquals("Please provide email", text(tap(signup, "Sign up", R.id.edt_username, "miner", R.id.edt_email, ""), R.id.edt_email));
        assertEquals("Please provide password", text(tap(signup, "Sign up", R.id.edt_email, "x@example.com", R.id.edt_pass, ""), R.id.edt_pass));

        DashboardActivity dashboard = dashboard("new@example.com").get();
        assertEquals("Welcome, miner", text(dashboard, R.id.tvUsername));
        assertEquals("Your ID: device-1", text(dashboard, R.id.tvDeviceId));
        // A second sign-up with the same email fails, so the activity does not finish.
        assertFalse(signUp("other", "new@example.com", "secret").isFinishing());
        assertEquals("Sign up failed", ShadowToast.getTextOfLatestToast());

        // The settings button must pass the username on, which SettingsActivity shows.
        dashboard.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("miner", text(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get(), R.id.tvUsername));
    }

    @Test
    public void headerShowsThePlanAndBalanceAndFollowsChanges() {
        ActivityController<DashboardActivity> controller = dashboard("header@example.com");
        DashboardActivity dashboard = controller.get();
        // The spinner is hidden once the profile has loaded.
        assertEquals(View.INVISIBLE, visibility(dashboard, R.id.spin_kit));
        assertEquals("Basic", text(dashboard, R.id.tvHashpowerPlan));
        // The Basic plan shows 20 Gh/s, and zero satoshi show as eight decimals.
        assertEquals("20 Gh/s", text(dashboard, R.id.tvSpeed));
        assertEquals("0.00000000 BTC", text(dashboard, R.id.tvBTCBalance));
        // The rate request fails offline, so the layout's text stays.
        assertEquals("$0.00", text(dashboard, R.id.tvBTCRate));

        setValue("users/<uid>/hashPower", "Gold");
        // 150000 satoshi divided by 100000000 gives 0.00150000 BTC.
        setValue("mining/<uid>/satoshi", 150000);
        assertEquals("Gold", text(dashboard, R.id.tvHashpowerPlan));
        assertEquals("150 Gh/s", text(dashboard, R.id.tvSpeed));
        assertEquals("0.00150000 BTC", text(dashboard, R.id.tvBTCBalance));

        // A deleted profile keeps the header. A destroyed screen hears no changes.
        setValue("users/<uid>", null);
        // Destroying the screen must detach its listeners, so the writes below leave the header as
        // it was.
        controller.destroy();
        setValue("users/<uid>/hashPower", "Diamond");
        setValue("mining/<uid>/satoshi", 1);
        assertEquals("Gold 0.00150000 BTC", text(dashboard, R.id.tvHashpowerPlan) + " " + text(dashboard, R.id.tvBTCBalance));
    }

    @Test
    public void beforeTheDetailsLoadTapsStartAndOpenNothing() {
        // No profile yet.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("none@example.com", "secret");
        // No profile exists for this uid, so the details never load and the spinner stays.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(dashboard, R.id.spin_kit));
        // Until the details load, the start tap must neither set the flag nor start the service.
        dashboard.findViewById(R.id.ivStartStop).performClick();
        assertFalse(miningStarted());
        assertNull(shadowOf(dashboard).getNextStartedService());
        dashboard.findViewById(R.id.btnSettings).performClick();
        assertNull(next(dashboard));
    }

    @Test
    public void startTapMinesAtThePlansPaceUntilTheStopTap() {
        ActivityController<DashboardActivity> controller = dashboard("mine@example.com");
        DashboardActivity dashboard = controller.get();
        View startStop = dashboard.findViewById(R.id.ivStartStop);
        // With the Basic plan, the start tap stores the flag and sends the service 15000 ms and 1.
        startStop.performClick();
        assertTrue(miningStarted());
        assertEquals(R.drawable.on, icon(startStop));
        Intent intent = shadowOf(dashboard).getNextStartedService();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), intent.getStringExtra("UID"));
        assertEquals(15000, intent.getIntExtra("DELAY", 0));
        assertEquals(1, intent.getIntExtra("INCREMENT", 0));

        // Robolectric does not run started services, so the service is built from the sent intent
        // and given one start command.
        ServiceController<MiningService> service = Robolectric.buildService(MiningService.class, intent).create().startCommand(0, 1);
        idle(15000);
        idle(15000);
        // Two idles of 15000 ms each fire one tick of +1, giving 2 satoshi, which shows as
        // 0.00000002.
        assertEquals("0.00000002 BTC", text(dashboard, R.id.tvBTCBalance));

        startStop.performClick();
        assertFalse(miningStarted());
        assertEquals(R.drawable.off, icon(startStop));
        assertEquals(intent.getComponent(), shadowOf(dashboard).getNextStoppedService().getComponent());
        // Once destroyed, the service has no pending tick, so 30 more seconds add nothing.
        service.destroy();
        idle(30000);
        assertEquals("0.00000002 BTC", text(dashboard, R.id.tvBTCBalance));

        // After the plan changes to Gold, the next start sends 14000 ms and 3 per tick.
        setValue("users/<uid>/hashPower", "Gold");
        startStop.performClick();
        intent = shadowOf(dashboard).getNextStartedService();
        assertEquals(14000, intent.getIntExtra("DELAY", 0));
        assertEquals(3, intent.getIntExtra("INCREMENT", 0));
        // After a pause and a resume, the icon must still show mining on.
        controller.pause().resume();
        assertEquals(R.drawable.on, icon(startStop));
    }

    @Test
    public void eachTabShowsItsFragmentAndHighlight() {
        DashboardActivity dashboard = dashboard("tabs@example.com").get();
        ViewGroup nav = dashboard.findViewById(R.id.bottomNav);
        // Both arrays are indexed by tab position in the bottom navigation.
        int[] blue = {R.drawable.home_h_blue, R.drawable.invite_h_blue, R.drawable.withdraw_h_blue, R.drawable.upgrade_h_blue};
        Class<?>[] fragments = {RecentWithdrawalsFragment.class, InviteFragment.class, WithdrawFragment.class, UpgradeFragment.class};

        // Step 0 is the start; steps 1-4 tap the layouts of tabs 1, 2, 3, 0, and steps 5-8 their icons.
        for (int step = 0; step < 9; step++) {
            // step % 4 gives tab 0 at the start, tabs 1, 2, 3, 0 for steps 1-4, and the same again
            // for steps 5-8.
            int tab = step % 4;
            ViewGroup tabLayout = (ViewGroup) nav.getChildAt(tab);
            if (step > 0) {
                (step < 5 ? tabLayout : tabLayout.getChildAt(0)).performClick();
            }
            // Idling lets the fragment transaction that the tap posted commit before it is
            // checked.
            idle(0);
            assertEquals(fragments[tab], dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
            assertEquals(blue[tab], icon(tabLayout.getChildAt(0)));
            for (int i = 0; i < 4; i++) {
                // Each tab's label is its second child, after the icon.
                int color = ((TextView) ((ViewGroup) nav.getChildAt(i)).getChildAt(1)).getCurrentTextColor();
                // The selected tab's label must take colorPrimary, and the others must keep
                // 0xFF000000.
                assertEquals(i == tab ? dashboard.getColor(R.color.colorPrimary) : 0xFF000000, color);
            }
            // The dashboard block shows only on the first tab.
            assertEquals(tab == 0 ? View.VISIBLE : View.GONE, visibility(dashboard, R.id.relativeDashboard));
        }
    }

    @Test
    public void popupShowsTheLastAnnouncement() {
        // Clearing the announcements leaves the popup waiting, with its spinner up.
        FirebaseDatabase.getInstance().getReference("announcement").setValue(null);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup appears when the dashboard is created and hides its content until data
        // arrives.
        assertEquals(View.VISIBLE, visibility(popup, R.id.spin_kit));
        assertEquals(View.INVISIBLE, visibility(popup, R.id.linearHide));

        // In the stub, children come in key order, so "b" is last and the popup must show it.
        FirebaseDatabase.getInstance().getReference("announcement").setValue(Map.of(
                "a", Map.of("step1", "old", "step2", "old", "step3", "old"),
                "b", Map.of("step1", "Sign up", "step2", "Start", "step3", "Withdraw")));
        TextView step1 = popup.findViewById(R.id.txt_step1);
        TextView step3 = popup.findViewById(R.id.txt_step3);
        assertEquals("Sign up Withdraw", step1.getText() + " " + step3.getText());
        assertEquals(View.GONE, visibility(popup, R.id.spin_kit));
        // The close button must dismiss the popup.
        popup.findViewById(R.id.btnClose).performClick();
        assertFalse(popup.isShowing());
        controller.destroy();
        // After destroy, the popup's listener must be gone, so this change leaves the text
        // unchanged.
        FirebaseDatabase.getInstance().getReference("announcement/b/step1").setValue("new");
        assertEquals("Sign up", step1.getText().toString());
    }
}
