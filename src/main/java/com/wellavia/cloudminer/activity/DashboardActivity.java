/*
 * Shows the main screen for a signed-in user: the BTC/USD price fetched over HTTP, the user's
 * profile and hashpower plan, and a satoshi balance shown in BTC. Firebase Realtime Database
 * listeners keep the profile and balance current until onDestroy removes them. A start/stop toggle
 * saves a MINING_STARTED flag in the mining_prefs SharedPreferences and starts or stops
 * MiningService with a delay and increment taken from the plan, and onResume redraws the toggle
 * from that flag. A bottom bar swaps four fragments into one container and highlights the chosen
 * item, and an announcement popup is built and shown on every onCreate.
 */
package com.wellavia.cloudminer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.wellavia.cloudminer.R;
import com.wellavia.cloudminer.fragments.InviteFragment;
import com.wellavia.cloudminer.fragments.RecentWithdrawalsFragment;
import com.wellavia.cloudminer.fragments.UpgradeFragment;
import com.wellavia.cloudminer.fragments.WithdrawFragment;
import com.wellavia.cloudminer.model.PopupDetails;
import com.wellavia.cloudminer.model.User;
import com.wellavia.cloudminer.util.MiningService;
import com.onesignal.OneSignal;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {
    /**
     * Holds the announcement node; showAnnouncementPopup attaches popupListener to it and
     * onDestroy removes the listener through this same field.
     */
    DatabaseReference mRef = FirebaseDatabase.getInstance().getReference("announcement");
    AlertDialog.Builder dialogBuilder;
    AlertDialog alertDialog;
    TextView tvBTCRate, tvUsername, tvDeviceId, tvHashpowerPlan, tvSpeed, tvBTCBalance, tvRecentWithdrawals, tvInviteFriends, tvYourReferals, tvWithdrawBTC, tvUpgradeHashpower;
    ImageView btnRecentWithdrawals, btnInviteFriends, btnYourReferals, btnWithdrawBTC, btnUpgradeHashpower, ivStartStop;
    RelativeLayout relativeDashboard;
    SpinKitView spin_kit,spinKitView;
    FirebaseAuth mAuth;
    FirebaseDatabase mDatabase;
    FirebaseUser user;
    DatabaseReference miningRef;
    /**
     * Kept so onDestroy can detach each listener. userListener and balanceListener are assigned
     * only in getUserDetails, which runs only when a user was signed in at onCreate.
     */
    ValueEventListener popupListener, userListener, balanceListener;
    User user_exist = null;
    /**
     * Null until the users listener delivers its first snapshot; the toggle, manageMining and
     * settingsClick all return early while it is null.
     */
    User userDetails;
    /**
     * Both are set in onCreate, which runs before onResume reads the flag; the one editor is
     * reused for every toggle.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * line4 stays hidden behind spin_kit until the profile arrives; linearHd belongs to the popup
     * and hides its steps until they load.
     */
    LinearLayout line4,linearHd;

    TextView txtStep1, txtStep2, txtStep3;
    Button btnClose;

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        // initUI must run before anything touches the view fields, and the rate request's callback
        // later writes to tvBTCRate.
        initUI();
        getBTCCurrentRate();

        // Loading state: the spinner shows and line4 is hidden until the users listener fills in
        // the profile.
        spin_kit.setVisibility(View.VISIBLE);
        line4.setVisibility(View.INVISIBLE);
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        showAnnouncementPopup();
        mDatabase = FirebaseDatabase.getInstance();

        // With no signed-in user no listener is attached, so the spinner stays up and userDetails
        // stays null, which keeps the toggle inert.
        if (user == null) {
            spin_kit.setVisibility(View.VISIBLE);
        } else {
            getUserDetails();
        }

        // Opens on the recent withdrawals tab, which is position 0 in the navigation highlight.
        showFragment(new RecentWithdrawalsFragment(), 0);

        preferences = getSharedPreferences("mining_prefs", Context.MODE_PRIVATE);
        editor = preferences.edit();

        ivStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the profile loads are ignored, so the flag and icon never change
                // without a matching service request.
                if (userDetails == null) return;
                // An absent flag counts as off, so the first tap starts mining. commit writes
                // synchronously, so onResume reads the new value after a return to this screen.
                if (!preferences.getBoolean("MINING_STARTED", false)) {

                    editor.putBoolean("MINING_STARTED", true);
                    editor.commit();
                    ivStartStop.setImageResource(R.drawable.on);

                    manageMining(true);
                } else {
                    editor.putBoolean("MINING_STARTED", false);
                    editor.commit();
                    ivStartStop.setImageResource(R.drawable.off);

                    manageMining(false);
                }
            }
        });
    }

    /**
     * Builds the dialog and shows it at once with its spinner visible. The steps area replaces the
     * spinner once onDataChange delivers at least one child.
     */
    private void showAnnouncementPopup() {
        dialogBuilder = new AlertDialog.Builder(this);
        final View popupView = getLayoutInflater().inflate(R.layout.custom_dialog_popup, null);
        dialogBuilder.setView(popupView);
        btnClose = popupView.findViewById(R.id.btnClose);

        txtStep1 = popupView.findViewById(R.id.txt_step1);
        txtStep2 = popupView.findViewById(R.id.txt_step2);
        txtStep3 = popupView.findViewById(R.id.txt_step3);
        spinKitView = popupView.findViewById(R.id.spin_kit);
        linearHd = popupView.findViewById(R.id.linearHide);
        spinKitView.setVisibility(View.VISIBLE);
        linearHd.setVisibility(View.INVISIBLE);

        // The listener stays attached until onDestroy. Each child overwrites the three texts, so the
        // last child's steps are shown. If there are no children the popup keeps its spinner.
        mRef.addValueEventListener(popupListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot dss: dataSnapshot.getChildren()){
                    PopupDetails popupDetails = dss.getValue(PopupDetails.class);

                    // Each child must map to PopupDetails with all three steps set, because each
                    // step is dereferenced by toString.
                    String step1 = popupDetails.getStep1().toString();
                    String step2 = popupDetails.getStep2().toString();
                    String step3 = popupDetails.getStep3().toString();

                    txtStep1.setText(step1);
                    txtStep2.setText(step2);
                    txtStep3.setText(step3);
                    spinKitView.setVisibility(View.GONE);
                    linearHd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(DashboardActivity.this, "Fetching error", Toast.LENGTH_SHORT).show();
            }
        });


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alertDialog is assigned below before the dialog is shown, so it is set by the
                // time this button can be tapped.
                alertDialog.dismiss();
            }
        });

        alertDialog = dialogBuilder.create();
        // The title feature is requested before show, the point after which window features can no
        // longer be requested.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    // Starts or stops the mining service
    public void manageMining(boolean isStart) {
        // Does nothing until the users listener has loaded userDetails.
        if (userDetails == null) return;

        // Example: a Basic plan gives a delay of 15000 and an increment of 1, and a Gold plan
        // gives 14000 and 3. Every name other than Basic, unknown ones included, gets 14000.
        int delay;

        if (userDetails.getHashPower().equals("Basic")) {
            delay = 15000;
        } else {
            delay = 14000;
        }

        int increment = getIncrementValue(userDetails.getHashPower());

        if (isStart) {
            Intent intent = new Intent(this, MiningService.class);
            intent.putExtra("DELAY", delay);
            intent.putExtra("INCREMENT", increment);
            intent.putExtra("UID", userDetails.getUid());

            // Started as a foreground service, so the platform expects the service to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        } else {
            Intent intent = new Intent(this, MiningService.class);
            // Stopping needs only the component, so this intent carries no extras.
            stopService(intent);
        }
    }

    private int getIncrementValue(String hashPower) {
        // hashPower must not be null, because a String switch dereferences it. Any name not listed
        // falls through to 1.
        switch (hashPower) {
            // Basic and Standard both map to 1, Platinum to 2, Gold to 3 and Diamond to 4;
            // matching is exact and case-sensitive.
            case "Basic":
                return 1;
            case "Standard":
                return 1;
            case "Platinum":
                return 2;
            case "Gold":
                return 3;
            case "Diamond":
                return 4;
        }
        return 1;
    }

    @Override
    protected void onResume() {
        // Update UI
        if (preferences.getBoolean("MINING_STARTED", false)) {
            // preferences is always set here because onCreate runs before onResume, so the icon
            // matches the saved flag after returning to the screen.
            ivStartStop.setImageResource(R.drawable.on);
        } else {
            ivStartStop.setImageResource(R.drawable.off);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // popupListener is always attached in onCreate. The other two are attached only when user
        // was non-null there, and user is not reassigned later, so this check matches.
        mRef.removeEventListener(popupListener);
        if (user != null) {
            mDatabase.getReference("users").child(user.getUid()).removeEventListener(userListener);
            miningRef.removeEventListener(balanceListener);
        }
        super.onDestroy();
    }

    // ##################### Get current BTC rate #####################
    private void getBTCCurrentRate() {
        // A new Volley queue is created on each call. The GET reads the USD entry's last field
        // from the ticker JSON, so a last of 43000.5 shows as $43000.5. A malformed body only
        // prints a stack trace and network errors are ignored, so tvBTCRate keeps its layout text.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://blockchain.info/ticker", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject usdObject = jsonObject.getJSONObject("USD");
                    String currentRate = usdObject.getString("last");
                    tvBTCRate.setText("$" + currentRate);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        queue.add(stringRequest);
    }


    /**
     * Must run right after setContentView, because every other method reads these fields.
     */
    private void initUI() {
        btnRecentWithdrawals = findViewById(R.id.btnRecentWithdrawals);
        btnInviteFriends = findViewById(R.id.btnInviteFriends);
        btnYourReferals = findViewById(R.id.btnYourReferals);
        btnWithdrawBTC = findViewById(R.id.btnWithdrawBTC);
        btnUpgradeHashpower = findViewById(R.id.btnUpgradeHashpower);

        tvRecentWithdrawals = findViewById(R.id.tvRecentWithdrawals);
        tvInviteFriends = findViewById(R.id.tvInviteFriends);
        tvYourReferals = findViewById(R.id.tvYourReferals);
        tvWithdrawBTC = findViewById(R.id.tvWithdrawBTC);
        tvUpgradeHashpower = findViewById(R.id.tvUpgradeHashpower);

        tvUsername = findViewById(R.id.tvUsername);
        tvBTCRate = findViewById(R.id.tvBTCRate);
        tvDeviceId = findViewById(R.id.tvDeviceId);
        tvHashpowerPlan = findViewById(R.id.tvHashpowerPlan);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvBTCBalance = findViewById(R.id.tvBTCBalance);
        ivStartStop = findViewById(R.id.ivStartStop);
        relativeDashboard = findViewById(R.id.relativeDashboard);

        spin_kit = findViewById(R.id.spin_kit);
        line4 = findViewById(R.id.line4);
    }

    // ##################### Get Logged in user Details #####################
    private void getUserDetails() {
        // Both listeners use the same uid: users/<uid> fills the profile and mining/<uid>/satoshi
        // fills the balance.
        miningRef = FirebaseDatabase.getInstance().getReference("mining").child(user.getUid()).child("satoshi");
        mDatabase.getReference("users").child(user.getUid()).addValueEventListener(userListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Every change to the user node replaces userDetails. A plan change updates the
                // labels but does not restart a running service, because manageMining runs only
                // from the toggle.
                userDetails = dataSnapshot.getValue(User.class);
                if (userDetails == null) return;

                tvUsername.setText("Welcome, " + userDetails.getUsername());
                tvDeviceId.setText("Your ID: " + userDetails.getDeviceId());
                tvHashpowerPlan.setText(userDetails.getHashPower());
                tvSpeed.setText(getSpeed(userDetails.getHashPower()));

                spin_kit.setVisibility(View.INVISIBLE);
                line4.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        miningRef.addValueEventListener(balanceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The node must hold a whole number, which Firebase returns as Long. Dividing
                    // by 1e8 turns satoshi into BTC, so 12345 becomes 0.00012345, printed to
                    // exactly eight decimals.
                    Long satoshiBalance = (Long) dataSnapshot.getValue();
                    double btc = (satoshiBalance / 100000000.0);
                    DecimalFormat df = new DecimalFormat("#0.00000000");
                    tvBTCBalance.setText(df.format(btc) + " BTC");
                } else {
                    // A missing node shows zero with the same eight-decimal width.
                    tvBTCBalance.setText("0.00000000" + " BTC");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Maps a plan name to a fixed speed label. Unknown names fall back to Basic's 20 Gh/s, and a
     * null name throws, as in getIncrementValue.
     */
    private String getSpeed(String hashpower) {
        switch (hashpower) {
            case "Basic":
                return "20 Gh/s";
            case "Standard":
                return "50 Gh/s";
            case "Platinum":
                return "80 Gh/s";
            case "Gold":
                return "150 Gh/s";
            case "Diamond":
                return "250 Gh/s";
        }
        return "20 Gh/s";
    }

    /**
     * Wired from the layout: each tab's icon and its surrounding layout lead to the same case.
     * Only the recent withdrawals tab keeps relativeDashboard visible, and every tap builds a
     * fresh fragment, even for the tab already shown.
     */
    public void bottomNavClick(View view) {
        switch (view.getId()) {
            case R.id.recentWithdrawalsLinearLayout:
            case R.id.btnRecentWithdrawals:
                relativeDashboard.setVisibility(View.VISIBLE);

                showFragment(new RecentWithdrawalsFragment(), 0);
                break;
            case R.id.inviteFriendsLinearLayout:
            case R.id.btnInviteFriends:
                relativeDashboard.setVisibility(View.GONE);

                showFragment(new InviteFragment(), 1);
                break;
            case R.id.withdrawBTCLinearLayout:
            case R.id.btnWithdrawBTC:
                relativeDashboard.setVisibility(View.GONE);

                showFragment(new WithdrawFragment(), 2);
                break;
            case R.id.upgradeHashpowerLinearLayout:
            case R.id.btnUpgradeHashpower:
                relativeDashboard.setVisibility(View.GONE);

                showFragment(new UpgradeFragment(), 3);
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment, int position) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is in the container. The commit runs later, but the
        // highlight below changes at once.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();

        changeNavigationItemColor(position);
    }

    /**
     * Resets all four items to plain icons and black text, then highlights the item at position 0
     * to 3. Any other position leaves every item plain.
     */
    private void changeNavigationItemColor(int position) {
        btnRecentWithdrawals.setImageResource(R.drawable.home_h);
        btnInviteFriends.setImageResource(R.drawable.invite_h);
        btnWithdrawBTC.setImageResource(R.drawable.withdraw_h);
        btnUpgradeHashpower.setImageResource(R.drawable.upgrade_h);

        tvRecentWithdrawals.setTextColor(Color.BLACK);
        tvInviteFriends.setTextColor(Color.BLACK);
        tvWithdrawBTC.setTextColor(Color.BLACK);
        tvUpgradeHashpower.setTextColor(Color.BLACK);

        switch (position) {
            case 0:
                btnRecentWithdrawals.setImageResource(R.drawable.home_h_blue);
                tvRecentWithdrawals.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case 1:
                btnInviteFriends.setImageResource(R.drawable.invite_h_blue);
                tvInviteFriends.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case 2:
                btnWithdrawBTC.setImageResource(R.drawable.withdraw_h_blue);
                tvWithdrawBTC.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;

            case 3:
                btnUpgradeHashpower.setImageResource(R.drawable.upgrade_h_blue);
                tvUpgradeHashpower.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }

    /**
     * Passes the loaded username to settings; taps before the profile arrives are ignored.
     */
    public void settingsClick(View view) {
        if (userDetails == null) return;
        Intent i = new Intent(this, SettingsActivity.class);
        i.putExtra("USERNAME", userDetails.getUsername());
        startActivity(i);
    }
}
