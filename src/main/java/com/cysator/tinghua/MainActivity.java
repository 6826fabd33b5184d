/*
 * Builds and drives the app's whole single-activity interface in code. It rebuilds every screen
 * from scratch in render(), choosing the screen from the shared AppModel state and the page and
 * detail strings. The model reports changes through changed(reason), which re-renders, updates a
 * screen in place or opens a sheet. At most one sheet dialog is tracked at a time, in dialog, and
 * closing or dismissing it posts showInvitation so a pending family invitation can appear once the
 * screen is free. Replies to network requests are checked against session stamps, auth epochs,
 * tickets or the sheet that sent them, so a reply from an older session or a replaced sheet
 * changes nothing. Login, voice recording and enrollment, family binding, membership payment,
 * community posts and settings all run through this class.
 */
package com.cysator.tinghua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with the model as its AppModel.Listener in onCreate and unregisters in onDestroy, so
 * model notifications arrive in changed(reason) only while the activity exists.
 */
public final class MainActivity extends Activity implements AppModel.Listener {
    /**
     * Palette shared by every hand-built view. PAPER fills the root, INK is for titles and body
     * text, MUTED for secondary text, GREEN for highlights, and PALE for card and sheet fills.
     */
    private static final int PAPER = Color.rgb(244, 242, 233);
    private static final int INK = Color.rgb(35, 62, 51);
    private static final int MUTED = Color.rgb(117, 130, 115);
    private static final int GREEN = Color.rgb(69, 107, 66);
    private static final int PALE = Color.rgb(250, 251, 241);
    /**
     * page picks the bottom tab: "home", "voice" and "family" are matched by name, and any other
     * value renders the mine screen. A non-empty detail overrides the tab with a sub-screen:
     * "likes", "favorites", "profile" or "community:<scope>".
     */
    private AppModel model; private String page = "home", detail = "";
    private LinearLayout root, body, nav;
    private LoginBackground loginBackground;
    /**
     * Login form views. They are nulled when the login screen goes away, and several callbacks
     * treat phoneInput == null as a sign that the form is no longer shown.
     */
    private EditText phoneInput, codeInput, passwordInput;
    private CheckBox loginConsent;
    private LeafButton codeButton;
    private LeafButton loginButton;
    private LeafButton passwordModeButton, otpModeButton, loginRetryButton;
    private TextView loginStatus;
    /**
     * Drafts carry the typed phone, code and consent tick across render() calls, because render()
     * throws the login form away and builds a new one.
     */
    private String phoneDraft = "", codeDraft = "";
    private boolean consentDraft = false;
    /**
     * codeBusy is true while a code request is in flight, and loginBusy while a login is.
     * refreshCode and refreshLoginModes read both to lock the form.
     */
    private boolean codeBusy;
    private boolean passwordMode;
    /**
     * Filled from the /api/auth/status reply. Password login is offered only when one of the two
     * flags is true and the reply's passwordLegalVersion equals PrivacyConsent.LEGAL_VERSION.
     */
    private boolean passwordAvailable;
    private boolean reviewPasswordAvailable;
    /**
     * Set by "forgot password" or by the logout button in passwordSettings. After the next
     * successful code login it becomes promptSetupPending, so the password setup sheet opens.
     */
    private boolean resetPasswordAfterOtp;
    private String loginError = "", sessionOwner = "";
    /**
     * challenge is the id from the last code request and challengePhone the number it went to.
     * login sends challenge only when the phone still matches. codeRequestId stays the same across
     * retries for one phone.
     */
    private String challenge = "", challengePhone = "";
    private String codeRequestId = "", codeRequestPhone = "";
    /**
     * cooldownUntil is a NativeDiagnostics.now() time. Until it passes, the "get code" button
     * stays disabled and sendCode returns at once.
     */
    private long cooldownUntil; private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The sheet dialog currently shown, or null. sheet() replaces it, and closeDialog and
     * dialogDismissed clear it. Many callbacks compare dialog with the instance they captured to
     * learn whether their sheet is still open.
     */
    private Dialog dialog; private boolean loginBusy, paymentBusy;
    /**
     * familyGroup selects the family tab: 0 owner, 1 member, 2 received, 3 sent.
     * authStatusRevision grows with each auth status request, so only the newest reply is applied.
     */
    private int familyGroup; private long authStatusRevision;
    private int productPage;
    /**
     * The last /api/payments/config reply. showProducts reads it, and refreshOrder patches its
     * entitlement after an order status check.
     */
    private JSONObject paymentConfig = new JSONObject();
    /**
     * Views of the home and voice screens. render() nulls most of them, so refreshHome and
     * refreshVoice do nothing until their screen is built again.
     */
    private TextView question, status, voiceStatus;
    private LeafButton like, favorite, selectedVoice, start, previous, next;
    private LeafButton audition, generate;
    /**
     * Where the voice picker was left: gender filter and page. A "services" change can then redraw
     * the picker at the same place.
     */
    private int voicePage;
    private String voiceGender = "all";
    private CheckBox voiceConsent;
    /**
     * Describe completedRecording: the owner it was made for, the script id and the target.
     * recordTarget is reset to "neutral" each time the record sheet opens. A kept recording is
     * reused only while sampleOwner equals the signed-in owner.
     */
    private String sampleOwner = "", sampleScript = "", sampleTarget = "", recordTarget = "neutral";
    /**
     * permissionPending marks an open RECORD_AUDIO request. permissionReady means the grant
     * arrived while the activity was hidden, so onResume starts the capture.
     */
    private boolean permissionPending;
    private boolean permissionReady;
    /**
     * promptSetupPending asks for password setup once the session arrives. enrolling is true while
     * an enrollment upload is in flight and blocks new recordings.
     */
    private boolean promptSetupPending;
    private boolean enrolling;
    private PcmRecorder recorder;
    /**
     * The full PCM recording, kept after capture so a failed enrollment can be retried without
     * recording again. cancelCapture(true) clears it, and so does a successful enrollment.
     */
    private byte[] completedRecording;
    /**
     * recordEpoch is the auth epoch when the record sheet opened. recordTicket grows on every
     * capture start and every cancel, so recorder and enrollment callbacks holding an older ticket
     * are ignored.
     */
    private long recordEpoch, recordTicket;
    private TextView recordMessage, recordScript, recordTimer;
    private ProgressBar recordProgress;
    private LeafButton recordStart;
    /**
     * Keys of the form "ownerId:createdAt" for invitations already popped up or accepted in this
     * session, so each one is shown once. The set is cleared when the owner or auth epoch changes.
     */
    private final Set<String> shownInvitations = new HashSet<>();
    private String invitationOwner = "";
    private long invitationEpoch = -1L;
    /**
     * voiceDialog marks that the open sheet is the voice picker. invitationBusy blocks a second
     * accept while one is in flight.
     */
    private boolean voiceDialog, invitationBusy;
    private LeafButton invitationAcceptButton;
    /**
     * Starts the per-frame diagnostics loop only while visible and consented. framesActive keeps a
     * second chain of frame callbacks from being posted.
     */
    private void startFrames() {
        if (visible && model.hasConsent() && !framesActive) {
            framesActive = true; Choreographer.getInstance().postFrameCallback(frame);
        }
    }
    /**
     * Each frame passes its time to NativeDiagnostics and posts itself again. Once the activity is
     * hidden, consent is gone or it is finishing, the chain stops and clears framesActive, so
     * startFrames can begin a new one.
     */
    private boolean visible, framesActive; private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        public void doFrame(long t) {
            if (visible && model.hasConsent() && !isFinishing()) { NativeDiagnostics.frame(t); Choreographer.getInstance().postFrameCallback(this); }
            else framesActive = false;
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The model is app-wide and comes from TinghuaApp. Listening here is paired with unlisten
        // in onDestroy.
        model = TinghuaApp.model(); model.listen(this);
        // ADJUST_RESIZE shrinks the window for the keyboard, so forms and sheets stay reachable
        // while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        buildRoot();
        // On API 33 and up, back navigation goes to handleBack through the dispatcher. Older
        // versions reach handleBack through onKeyUp.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::handleBack);
        render();
    }

    /**
     * Converts dp to whole pixels. For example, 16dp at density 2.75 is 44px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    // Screens shorter than 680dp use the compact layout
    private boolean compact() { return getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density < 680f; }

    /**
     * On API 30 and up the window draws edge to edge, and root pads itself by the system bar and
     * cutout insets. Older versions fall back to fitsSystemWindows. The early return keeps the two
     * modes apart.
     */
    private void buildRoot() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(PAPER); root.setClipChildren(false);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            // Asks for insets right away, so the listener pads root before its first layout.
            root.requestApplyInsets();
            return;
        }
        root.setFitsSystemWindows(true);
    }

    /**
     * Base factory for all labels. Font padding is off and 3dp is added between lines, so
     * multi-line text keeps an even rhythm.
     */
    private TextView text(String s, float size, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setIncludeFontPadding(false); t.setLineSpacing(dp(3), 1f); return t; }
    private TextView title(String s, float size) { TextView t = text(s, size, INK); t.setTypeface(Typeface.create("serif", Typeface.NORMAL)); return t; }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * fill() matches the parent's width. weight() uses a width of 0 so the weight alone splits the
     * row.
     */
    private LinearLayout.LayoutParams fill(int h) { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h); }
    private LinearLayout.LayoutParams weight(float w, int h) { return new LinearLayout.LayoutParams(0, h, w); }
    /**
     * gap adds an empty view h dp tall as a vertical spacer. hgap adds one w dp wide and 1px tall
     * inside rows.
     */
    private void gap(LinearLayout l, int h) { l.addView(new View(this), fill(dp(h))); }
    private void hgap(LinearLayout l, int w) { l.addView(new View(this), new LinearLayout.LayoutParams(dp(w), 1)); }

    /**
     * Decorative icon drawn by BotanicalIcon in a fixed green. It is hidden from accessibility,
     * because the label beside it carries the meaning.
     */
    private ImageView iconView(String name, int size) {
        ImageView v = new ImageView(this);
        v.setImageDrawable(new BotanicalIcon(name, Color.rgb(103, 135, 91)));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return v;
    }

    // Leaf shape: opposite corners share a radius
    private GradientDrawable leaf(int color, float big, float small) {
        // GradientDrawable takes radius pairs for top-left, top-right, bottom-right and
        // bottom-left. So big rounds the top-left and bottom-right corners, and small rounds the
        // other two. For example, leaf(PALE, 28, 9) gives the sheet its 28dp diagonal.
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setStroke(dp(1), Color.rgb(220, 226, 206));
        d.setCornerRadii(new float[]{dp(big), dp(big), dp(small), dp(small), dp(big), dp(big), dp(small), dp(small)});
        return d;
    }

    /**
     * The click runs action only while the button is enabled. Many callers later replace this
     * listener with setOnClickListener, because their handler needs the button itself.
     */
    private LeafButton button(String label, boolean primary, Runnable action) {
        LeafButton b = new LeafButton(this, label, primary);
        b.setOnClickListener(v -> { if (b.isEnabled()) action.run(); });
        return b;
    }

    /**
     * Ignores null and empty text, so error paths can pass getMessage() without checking it.
     */
    private void toast(String s) { if (s != null && !s.isEmpty()) Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Adapts a success consumer to AppModel.Result. A failure shows the exception message as a
     * toast and calls nothing else.
     */
    private AppModel.Result result(Consumer<JSONObject> success) {
        return new AppModel.Result() {
            @Override public void failure(Exception e) { toast(e.getMessage()); }
            @Override public void success(JSONObject o) { success.accept(o); }
        };
    }

    /**
     * Shorthand for model.request with the flag set to true and toast-on-failure handling.
     */
    private void request(String path, JSONObject payload, Consumer<JSONObject> success) { model.request(path, payload, true, result(success)); }

    /**
     * Clears dialog before dismissing, so the dismiss listener's dialog == d check in
     * dialogDismissed fails and no state is cleared twice. showInvitation is posted rather than
     * called, so it runs after the current step. If a new sheet opens in the same step, it sees
     * dialog set and stays away.
     */
    private void closeDialog() {
        voiceDialog = false; invitationAcceptButton = null;
        Dialog d = dialog;
        if (d != null) { dialog = null; d.dismiss(); }
        main.post(this::showInvitation);
    }

    /**
     * Runs from dismiss listeners, including back presses and taps outside the sheet. State is
     * cleared only when d is still the tracked sheet, so an old sheet that closes late does not
     * untrack a newer one.
     */
    private void dialogDismissed(Dialog d) {
        if (dialog == d) { dialog = null; voiceDialog = false; invitationAcceptButton = null; }
        main.post(this::showInvitation);
    }

    /**
     * Each sheet first closes the previous one, so at most one sheet is tracked. The caller gets
     * the content column with the heading and close button already in place.
     */
    private LinearLayout sheet(String heading) {
        closeDialog();
        Dialog d = new Dialog(this); dialog = d;
        d.setOnDismissListener(di -> dialogDismissed(d));
        // Sheets use a PALE leaf with 28dp and 9dp corners. The window behind it is made
        // transparent, so only the leaf shape shows.
        LinearLayout c = column(); c.setPadding(dp(18), dp(16), dp(18), dp(16)); c.setBackground(leaf(PALE, 28, 9));
        LinearLayout top = row(); top.addView(title(heading, 22), weight(1, ViewGroup.LayoutParams.WRAP_CONTENT));
        top.addView(button("关闭", false, this::closeDialog), new LinearLayout.LayoutParams(dp(64), dp(48)));
        c.addView(top); gap(c, 10);
        dialog.setContentView(c);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // The width leaves a 14dp margin on each side, and the height wraps the content.
            w.setLayout(getResources().getDisplayMetrics().widthPixels - dp(28), ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // dimAmount 0.28 darkens the screen behind the sheet lightly; FLAG_DIM_BEHIND must be
            // set for it to take effect.
            WindowManager.LayoutParams a = w.getAttributes(); a.dimAmount = .28f; w.setAttributes(a);
        }
        dialog.show();
        if (w != null) w.setLayout(getResources().getDisplayMetrics().widthPixels - dp(28), ViewGroup.LayoutParams.WRAP_CONTENT);
        return c;
    }

    /**
     * Before tearing down, it saves the login drafts (only when signed out and the form exists),
     * releases the login video and nulls the home and voice views. Then it picks a screen in
     * order: no consent shows login; restoring shows a placeholder; no owner shows retry or login;
     * an incomplete profile shows onboarding; otherwise the main layout. showInvitation is posted
     * first, so it checks the state after the rebuild.
     */
    private void render() { main.post(this::showInvitation); if (model.owner().isEmpty() && phoneInput != null) { phoneDraft = phoneInput.getText().toString(); if (codeInput != null) codeDraft = codeInput.getText().toString(); if (loginConsent != null) consentDraft = loginConsent.isChecked(); } if (loginBackground != null) { loginBackground.releaseVideo(); loginBackground = null; } root.removeAllViews(); question = null; like = null; favorite = null; selectedVoice = null; start = null; status = null; voiceStatus = null;
        if (!model.hasConsent()) { renderLogin(); return; }
        // Shown while a saved session is being restored, so the login form does not flash and
        // cannot start a second login.
        if (model.restoring) {
            LinearLayout c=column(); c.setGravity(Gravity.CENTER);
            c.addView(title("问福",38)); c.addView(text("正在恢复登录……",14,MUTED));
            root.addView(c,fill(ViewGroup.LayoutParams.MATCH_PARENT)); return;
        }
        // When a saved session still waits to be restored, this offers a reconnect instead of a
        // fresh login, so the stored session is kept.
        if (model.owner().isEmpty()) { if (model.restorePending()) renderSessionRetry(); else renderLogin(); return; }
        if (!model.profileComplete()) { renderProfile(true); return; }
        // body takes the weight-1 height between the top bar and the bottom nav. Compact screens
        // use 10dp top padding instead of 16dp.
        body = column(); body.setPadding(dp(18),dp(compact()?10:16),dp(18),dp(10));
        root.addView(body,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        renderTop();
        // An unknown detail falls back to renderMine. "community:" is 10 characters, so
        // substring(10) gives the scope; for example, "community:latest" gives "latest".
        if (detail.isEmpty()) {
            if (page.equals("home")) renderHome(); else if (page.equals("voice")) renderVoice(); else if (page.equals("family")) renderFamily(); else renderMine();
        } else if (detail.equals("likes") || detail.equals("favorites")) renderCollection(detail); else if (detail.equals("profile")) renderProfileFields(false); else if (detail.startsWith("community:")) renderCommunity(detail.substring(10)); else renderMine();
        renderNav();
    }
    /**
     * Top strip with the tagline and an account button that opens the mine tab.
     */
    private void renderTop() { LinearLayout r=row(); LinearLayout col=column(); TextView small=text("问福 \u00b7 让声音陪伴", 10,MUTED); small.setLetterSpacing(.12f); col.addView(small); gap(col,5); col.addView(text("听一句，学一句",13,MUTED)); r.addView(col,weight(1,dp(42))); r.addView(button("我的账号",false,()->navigate("mine")),new LinearLayout.LayoutParams(dp(92),dp(48))); body.addView(r); gap(body,compact()?10:16); }
    /**
     * A small spaced kicker above a large serif title, 30sp on compact screens and 34sp otherwise.
     * The right-hand button is added only when action is non-null; otherwise label is unused.
     */
    private void heading(String kicker,String main,Runnable action,String label) { LinearLayout r=row(); LinearLayout col=column(); TextView small=text(kicker,10,MUTED); small.setLetterSpacing(.18f); col.addView(small); gap(col,7); col.addView(title(main,compact()?30:34)); r.addView(col,weight(1,ViewGroup.LayoutParams.WRAP_CONTENT)); if(action!=null) r.addView(button(label,false,action),new LinearLayout.LayoutParams(dp(94),dp(48))); body.addView(r); gap(body,compact()?10:16); }
    /**
     * The arrays are parallel by index. The current tab keeps its LeafButton look, and the others
     * get a transparent background and muted text. The bar is 70dp tall on compact screens and
     * 78dp otherwise.
     */
    private void renderNav() { nav=row(); nav.setPadding(dp(7),dp(6),dp(7),dp(6)); nav.setBackground(leaf(Color.rgb(249,250,240),27,27)); String[] pages={"home","voice","family","mine"}; String[] labels={"一起听","声音","家庭","我的"}; String[] icons={"listen","music","family","heart"}; for(int i=0;i<4;i++){ final String target=pages[i]; LeafButton b=button(labels[i],false,()->navigate(target)); b.setTextSize(13); b.icon(icons[i],true,24); b.setContentDescription(labels[i]); if(!page.equals(target)){ b.setBackgroundColor(Color.TRANSPARENT); b.setTextColor(MUTED); } nav.addView(b,weight(1,dp(compact()?56:64))); if(i<3) hgap(nav,3); } root.addView(nav,fill(dp(compact()?70:78))); }
    /**
     * Does nothing when the target top-level screen is already shown. Leaving the voice tab
     * cancels capture and drops any kept recording. The ticket bump in cancelCapture, plus the
     * page check, makes a pending enrollment reply do nothing. The family tab then refreshes
     * family data, and the mine tab syncs the account.
     */
    private void navigate(String target) { if (page.equals(target)&&detail.isEmpty()) return; closeDialog(); if(page.equals("voice")){ cancelCapture(true); enrolling=false; } page=target; detail=""; render(); if(target.equals("family")) model.refreshFamily(); else if(target.equals("mine")) model.sync(); }
    private void renderHome() {
        // The card takes the remaining height. On API 26 and up the question text auto-sizes from
        // 18sp up to 26sp or 30sp in 1sp steps, so long questions fit. Tapping the question opens
        // its full text in paged reading sheets.
        heading("让好奇，慢慢生长","一起听",null,""); LinearLayout card=column(); card.setPadding(dp(16),dp(16),dp(16),dp(12)); card.setBackground(leaf(Color.rgb(250,252,240),10,36)); body.addView(card,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); card.addView(status=text("",11,MUTED)); question=title("听一句，\n打开新的好奇。",compact()?24:28); question.setGravity(Gravity.CENTER_VERTICAL); if(Build.VERSION.SDK_INT>=26) question.setAutoSizeTextTypeUniformWithConfiguration(18,compact()?26:30,1,2); question.setOnClickListener(v->{ if(model.currentQuestion!=null) reading("正在收听的问题",model.currentQuestion.optString("text")); }); card.addView(question,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // The views are kept in fields so refreshHome can update them in place. Like and favorite
        // toggle the record for the current question id. The playback buttons send named commands
        // to PlaybackService. Their enabled states are left to the refreshHome call at the end.
        selectedVoice=button("",false,this::voicePicker); selectedVoice.setTextSize(12); selectedVoice.icon("music",false,19); card.addView(selectedVoice,fill(dp(48))); gap(card,7); LinearLayout row=row(); like=button("",false,()->{ JSONObject q=model.currentQuestion; if(q!=null) model.toggleRecord("likes",q.optString("id")); }); like.icon("heart",false,22); like.setContentDescription("点赞"); favorite=button("",false,()->{ JSONObject q=model.currentQuestion; if(q!=null) model.toggleRecord("favorites",q.optString("id")); }); favorite.icon("star",false,22); favorite.setContentDescription("收藏"); LeafButton block=button("不再听此类",false,this::blockCategory); block.icon("block",false,19); block.setTextSize(12); row.addView(like,weight(1,dp(48))); hgap(row,6); row.addView(favorite,weight(1,dp(48))); hgap(row,6); row.addView(block,weight(1.7f,dp(48))); card.addView(row); gap(body,compact()?10:16); LinearLayout play=row(); previous=button("上一条",false,()->PlaybackService.command(this,"previous")); previous.setTextSize(12); start=button("开始",true,()->PlaybackService.command(this,"start")); start.icon("play",true,23); LeafButton stop=button("停止",false,()->PlaybackService.command(this,"stop")); stop.icon("stop",true,23); next=button("下一条",false,()->PlaybackService.command(this,"next")); next.setTextSize(12); play.addView(previous,weight(.72f,dp(58))); hgap(play,6); play.addView(start,weight(1,dp(compact()?76:88))); hgap(play,6); play.addView(stop,weight(1,dp(compact()?76:88))); hgap(play,6); play.addView(next,weight(.72f,dp(58))); body.addView(play); refreshHome();
    }
    /**
     * Splits content into pages of 110 code points on compact screens and 200 otherwise. For
     * example, 450 code points on a tall screen give pages of 200, 200 and 50, shown as "1 / 3".
     */
    private void reading(String heading, String content) {
        // 按屏高决定每页字数分页，左右翻页
        ArrayList<String> pages = new ArrayList<>(); int per = compact() ? 110 : 200;
        // Counting code points means a character outside the Basic Multilingual Plane is never cut
        // in half at a page edge.
        int[] cp = content.codePoints().toArray();
        for (int i = 0; i < cp.length; i += per)
            pages.add(new String(cp, i, Math.min(per, cp.length - i)));
        // Empty content still yields one empty page, so showReading's index 0 is always valid.
        if (pages.isEmpty()) pages.add("");
        showReading(heading, pages, 0);
    }

    /**
     * Each page turn opens a new sheet, which closes the previous one, with the same page list and
     * the index moved by one. Disabling the buttons at both ends keeps index inside the list.
     */
    private void showReading(String heading, ArrayList<String> pages, int index) {
        LinearLayout c = sheet(heading);
        TextView t = text(pages.get(index), 16, INK); t.setMinHeight(dp(compact() ? 150 : 220)); c.addView(t); gap(c, 12);
        LinearLayout nav = row(); LeafButton prev = button("上一页", false, () -> showReading(heading, pages, index - 1)); LeafButton nxt = button("下一页", false, () -> showReading(heading, pages, index + 1));
        prev.setEnabled(index > 0); nxt.setEnabled(index + 1 < pages.size());
        nav.addView(prev, weight(1, dp(48))); hgap(nav, 8); TextView num = text((index + 1) + " / " + pages.size(), 12, MUTED); num.setGravity(Gravity.CENTER); nav.addView(num, weight(.6f, dp(48))); hgap(nav, 8); nav.addView(nxt, weight(1, dp(48))); c.addView(nav);
    }

    /**
     * Reads the bundled policy-text.json on the network executor and refuses if its legalVersion
     * differs from PrivacyConsent.LEGAL_VERSION. It finds the document by id and posts back to
     * show it, unless the activity is finishing or destroyed. Any failure, including an unknown
     * id, becomes a toast on the main thread.
     */
    private void policy(String id) {
        model.network.execute(()->{ try { JSONObject bundle=new JSONObject(model.asset("policy-text.json")); if(!PrivacyConsent.LEGAL_VERSION.equals(bundle.optString("legalVersion"))) throw new IOException("协议版本尚未确认，请稍后重试。"); JSONArray docs=bundle.getJSONArray("documents"); for(int i=0;i<docs.length();i++){ JSONObject d=docs.getJSONObject(i); if(id.equals(d.optString("id"))){ String t=d.optString("title"), s=d.optString("text"); main.post(()->{ if(!isFinishing()&&!isDestroyed()) reading(t,s); }); return; } } throw new IOException("协议暂时不可用。"); } catch(Exception e){ main.post(()->toast(e.getMessage())); } });
    }

    /**
     * Returns early when the home views are not built. The status text shows preparing first, then
     * playing, then the default. Start needs no preparing, no playing and ready assets. Previous
     * needs cursor > 0. Next needs ready assets and no preparing.
     */
    private void refreshHome() {
        if (question == null) return;
        JSONObject q = model.currentQuestion;
        question.setText(q == null ? "听一句，\n打开新的好奇。" : q.optString("text"));
        status.setText(model.preparing ? "正在准备声音" : model.playing ? "正在播放" : "听听大家如何向 AI 提问有趣的问题");
        selectedVoice.setText(model.selectedName() + " · 更换声音");
        like.setEnabled(q != null); favorite.setEnabled(q != null); like.setSelected(q != null && model.recorded("likes", q.optString("id"))); favorite.setSelected(q != null && model.recorded("favorites", q.optString("id")));
        start.setEnabled(!model.preparing && !model.playing && model.assetsReady); previous.setEnabled(!model.preparing && model.cursor > 0); next.setEnabled(!model.preparing && model.assetsReady);
    }

    /**
     * The stage column takes the remaining height, and the microphone icon's wrapper takes the
     * stage's spare height. The generate button either retries enrollment with a kept recording
     * from the same owner, or opens the record sheet.
     */
    private void renderVoice() {
        heading("把陪伴留在声音里", "我的声音", null, "");
        LinearLayout stage = column(); stage.setGravity(Gravity.CENTER_HORIZONTAL);
        stage.setPadding(dp(18), dp(compact() ? 14 : 24), dp(18), dp(16)); stage.setBackground(leaf(PALE, 36, 10));
        body.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout micWrap = new FrameLayout(this);
        micWrap.addView(iconView("voice", compact() ? 54 : 74), new FrameLayout.LayoutParams(dp(compact() ? 54 : 74), dp(compact() ? 54 : 74), Gravity.CENTER));
        stage.addView(micWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView head=title("一句话，一份牵挂",21); head.setGravity(Gravity.CENTER); stage.addView(head); gap(stage,9);
        // This local TextView named body shadows the body field for the rest of the method;
        // everything after it is added to stage.
        TextView body=text("录下30秒，让你的音色朗读每一个问题。",12,MUTED); body.setGravity(Gravity.CENTER); stage.addView(body); gap(stage,14);
        stage.addView(generate = button("生成我的音色",true,()-> {
            if (completedRecording != null && sampleOwner.equals(model.owner())) enroll(); else recordSheet();
        }),fill(dp(52)));
        gap(stage,7);
        voiceStatus=text("",11,MUTED); voiceStatus.setGravity(Gravity.CENTER); voiceStatus.setMinHeight(dp(38)); stage.addView(voiceStatus);
        stage.addView(audition=button("试听我的声音",false,this::auditionOwn),fill(dp(52)));
        gap(stage,10); LinearLayout tools = row();
        tools.addView(button("重新录制",false,this::recordSheet),weight(1,dp(48))); hgap(tools,9);
        // Delete is enabled only when the service reports voiceReady and no enrollment is running.
        LeafButton delete = button("删除我的音色",false,this::deleteVoice); delete.setEnabled(model.voice.optBoolean("voiceReady") && !enrolling);
        tools.addView(delete,weight(1,dp(48))); stage.addView(tools); refreshVoice();
    }
    /**
     * The label checks enrolling first, then a kept recording, then ready. Generate is enabled for
     * a fresh recording when the service is available and no voice is ready, or for a retry
     * whenever a kept recording exists. For example, with voiceReady true and no kept sample it is
     * disabled; with a kept sample it is enabled as a retry.
     */
    private void refreshVoice() {
        if (voiceStatus == null) return; boolean ready=model.voice.optBoolean("voiceReady"), available=model.voice.optBoolean("available");
        boolean review = completedRecording != null && sampleOwner.equals(model.owner());
        generate.setText(enrolling ? "正在生成音色……" : review ? "重试生成我的音色" : ready ? "我的音色已就绪" : "生成我的音色");
        generate.setEnabled(available && !enrolling && !model.recording && !ready || review && available && !enrolling && !model.recording);
        audition.setEnabled(ready && available && !enrolling && !model.recording);
        voiceStatus.setText(enrolling?"录音已保存，正在生成你的专属音色……" : review?"已完成的录音仍在本次会话内，可重试生成。" : ready?"音色已就绪，试听会进入一起听。" : model.voice.optString("message","正在连接个人音色服务……"));
    }
    /**
     * Switches to home in a preparing state, saves "personal" as the preferred voice, then starts
     * PlaybackService with forcePersonal and the play intent version. The success reply is ignored
     * if the session stamp no longer matches or a newer play intent has been issued. API 26 and up
     * start the service with startForegroundService.
     */
    private void auditionOwn() {
        PlaybackService.invalidate(); page="home"; detail=""; model.preparing=true; render();
        AppModel.Stamp target=model.stamp();
        model.profile(ApiClient.json("preferredVoice","personal"),new AppModel.Result(){public void success(JSONObject ignored){
            if(!model.matches(target)||target.play!=model.playIntentVersion)return; model.preparing=false;
            Intent intent=new Intent(MainActivity.this,PlaybackService.class).setAction("start").putExtra("forcePersonal",true).putExtra("intentVersion",target.play);
            if(Build.VERSION.SDK_INT>=26)startForegroundService(intent);else startService(intent);
        }public void failure(Exception error){if(target.play!=model.playIntentVersion)return;model.preparing=false;refreshHome();toast(error.getMessage());}});
    }
    /**
     * After confirmation, it invalidates playback and bumps model.serviceVersion before the
     * request. Deletion counts only when the reply's voiceReady is explicitly false (a missing
     * value defaults to true). Then it stores the reply as model.voice, drops any kept recording
     * and syncs.
     */
    private void deleteVoice() {
        new AlertDialog.Builder(this).setTitle("删除我的音色")
            .setMessage("删除后，家人也不能再使用你的音色。问题记录和家庭关系会保留，已使用试听次数不会恢复。")
            .setNegativeButton("取消",null).setPositiveButton("确认删除",(d,w)->{
                PlaybackService.invalidate(); model.serviceVersion++; request("/api/voice/delete",new JSONObject(),v->{
                    if(!v.optBoolean("voiceReady",true)) { model.serviceVersion++; model.voice=v; cancelCapture(true); model.sync(); refreshVoice(); toast("音色已删除。"); }
                    else toast("音色删除尚未确认，请重试。");
                });
            }).show();
    }
    /**
     * Refuses while enrolling. It cancels any capture but keeps a kept recording, stops playback,
     * notes the auth epoch and resets the target to "neutral". current holds this sheet for its
     * own dismiss listener.
     */
    private void recordSheet(){
        if(enrolling){toast("正在生成，请等待结果。");return;}
        cancelCapture(false);
        PlaybackService.stopActive(); recordEpoch=model.stamp().epoch; recordTarget="neutral"; LinearLayout sheet = sheet("录制我的声音"); Dialog current=dialog;
        sheet.addView(text("录制本人声音，30秒后自动结束。",12,MUTED)); gap(sheet,9);
        sheet.addView(text("请在安静的地方，按下面的文字自然朗读。",12,MUTED)); gap(sheet,9);
        recordScript=text(script(),compact()?13:15,INK);
        recordScript.setMaxHeight(dp(compact()?100:180)); ScrollView scroll=new ScrollView(this); scroll.addView(recordScript); sheet.addView(scroll,fill(dp(compact()?100:180))); gap(sheet,8);
        recordTimer=text("00:00 / 00:30",15,GREEN); sheet.addView(recordTimer);
        // The bar's maximum of 300 is in tenths of a second, so a full 30-second take fills it.
        recordProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); recordProgress.setMax(300); sheet.addView(recordProgress,fill(dp(12)));
        gap(sheet,6); voiceConsent=new CheckBox(this); voiceConsent.setText("我确认这是本人声音，同意录音完成后自动提交至音色服务复刻与朗读。");
        voiceConsent.setTextSize(12); voiceConsent.setTextColor(INK); sheet.addView(voiceConsent);
        // The policy opens in a new sheet that replaces this one, so capture is cancelled first;
        // otherwise the recorder would keep running with no sheet.
        LeafButton policy=button("声音授权说明",false,()->{cancelCapture(false);policy("voice-authorization");});policy.setTextSize(12);sheet.addView(policy,fill(dp(44)));
        gap(sheet,6); recordMessage=text("请自然朗读，不要切换应用或锁屏。",11,MUTED); sheet.addView(recordMessage); gap(sheet,8);
        recordStart=button("开始录音",true,()->{
            // While recording, the same button cancels: it drops the take, rebuilds a fresh sheet
            // and says nothing was submitted.
            if(model.recording){cancelCapture(false);recordSheet();toast("本次录音已取消，未提交。");return;}
            if(!voiceConsent.isChecked()){toast("请先确认本人录音授权。");return;}
            // Consent is locked once recording starts. It is unlocked again when capture fails or
            // the permission is denied.
            voiceConsent.setEnabled(false);beginRecording();}); recordStart.icon("microphone",false,19);
        // This listener replaces the one sheet() set, so it must still call dialogDismissed.
        // Capture is cancelled only if a recorder runs or a permission request is open.
        sheet.addView(recordStart,fill(dp(48))); current.setOnDismissListener(d->{if(recorder!=null||permissionPending)cancelCapture(false);dialogDismissed(current);});
    }
    /**
     * Prefers the "scripts" object keyed by recordTarget. Without it, the single "script" is used
     * only when "scriptTarget" equals recordTarget; otherwise the result is empty. For example,
     * with no scripts, scriptTarget "neutral" and target "neutral", the single script is returned.
     */
    private String script(){JSONObject scripts=model.voice.optJSONObject("scripts");return scripts==null?recordTarget.equals(model.voice.optString("scriptTarget"))?model.voice.optString("script"):"":scripts.optString(recordTarget);}
    /**
     * Needs both a script and a scriptId. Without the microphone permission it asks with request
     * code 30 and waits for onRequestPermissionsResult.
     */
    private void beginRecording(){
        if(script().isEmpty()||model.voice.optString("scriptId").isEmpty()){toast("录音文案尚未就绪，请重新连接服务。");return;}
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            permissionPending=true; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},30); return;
        } startCapture();
    }
    /**
     * Handles only code 30 while a request is pending. A grant starts capture only if a sheet is
     * open and the auth epoch still matches recordEpoch; while hidden, it defers to onResume
     * through permissionReady. Any other outcome takes the else branch, which resets the sheet's
     * controls.
     */
    @Override public void onRequestPermissionsResult(int code,String[]permissions,int[]results){
        super.onRequestPermissionsResult(code,permissions,results);
        if(code!=30||!permissionPending)return; permissionPending=false;
        if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED&&dialog!=null&&recordEpoch==model.authEpoch){if(visible)startCapture();else permissionReady=true;}
        else {toast("麦克风权限未开启；请在系统设置中允许后重新录制。");cancelCapture(false);if(recordStart!=null)recordStart.setEnabled(true);if(voiceConsent!=null)voiceConsent.setEnabled(true);}
    }
    /**
     * Captures the owner, target, scriptId, epoch and a new ticket, and keeps the screen on. Each
     * callback first checks that ticket, epoch, owner and the voice page still match. progress
     * shows whole seconds and a level hint above 0.006; for example, 12.7s shows "00:12" and sets
     * the bar to 127. completed nulls recorder before closeDialog, so the sheet's dismiss listener
     * does not cancel, and then enrolls. failed restores the start controls.
     */
    private void startCapture(){if(model.recording||enrolling)return;PlaybackService.stopActive();String owner=model.owner(),target=recordTarget,scriptId=model.voice.optString("scriptId");long epoch=model.authEpoch,ticket=++recordTicket;recorder=new PcmRecorder();model.recording=true;recordStart.setText("取消本次录音");recordStart.icon("stop",false,19);recordStart.setEnabled(true);recordMessage.setText("正在录音，请持续自然朗读。");getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);recorder.start(new PcmRecorder.Callback(){private boolean current(){return ticket==recordTicket&&epoch==model.authEpoch&&owner.equals(model.owner())&&page.equals("voice");}public void progress(double seconds,double level){if(!current())return;if(recordTimer!=null)recordTimer.setText(String.format(Locale.CHINA,"00:%02d / 00:30 · %s",(int)seconds,level>0.006?"收到声音":"音量较轻"));if(recordProgress!=null)recordProgress.setProgress((int)(seconds*10));}public void completed(byte[] audio){if(!current())return;recorder=null;model.recording=false;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);completedRecording=audio;sampleOwner=owner;sampleTarget=target;sampleScript=scriptId;closeDialog();enroll();}public void failed(String value){if(!current())return;recorder=null;model.recording=false;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);recordMessage.setText(value);recordStart.setText("开始录音");recordStart.setEnabled(true);voiceConsent.setEnabled(true);toast(value);}});}
    /**
     * Bumping recordTicket makes every running recorder callback and pending enrollment reply
     * stale. The screen-on flag is always cleared. With clearSample true, the kept recording and
     * its metadata are dropped too.
     */
    private void cancelCapture(boolean clearSample){recordTicket++;permissionPending=false;permissionReady=false;if(recorder!=null){recorder.cancel();recorder=null;}model.recording=false;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);if(clearSample){completedRecording=null;sampleOwner="";sampleScript="";sampleTarget="";}recordTimer=null;recordProgress=null;}
    /**
     * Requires a kept recording from the current owner and no enrollment in flight. The PCM is
     * sent as unwrapped Base64 on the network executor, with the owner from the stamp. A reply is
     * applied only while the stamp matches, the ticket is unchanged and the voice page is shown.
     * Success needs both voiceReady and enrolled; it then drops the sample and makes "personal"
     * the preferred voice. Any other result keeps the recording for a retry.
     */
    private void enroll(){if(enrolling||completedRecording==null||!sampleOwner.equals(model.owner()))return;model.serviceVersion++;enrolling=true;refreshVoice();AppModel.Stamp stamp=model.stamp();long ticket=recordTicket;byte[]audio=completedRecording;String script=sampleScript,target=sampleTarget;model.network.execute(()->{try{JSONObject voice=model.api.call("/api/voice/enroll",ApiClient.json("audio",Base64.encodeToString(audio,Base64.NO_WRAP),"scriptId",script,"target",target,"consent",true),stamp.owner);main.post(()->{if(!model.matches(stamp)||ticket!=recordTicket||!page.equals("voice"))return;enrolling=false;if(voice.optBoolean("voiceReady")&&voice.optBoolean("enrolled")){model.serviceVersion++;model.voice=voice;completedRecording=null;sampleOwner="";PlaybackService.invalidate();model.profile(ApiClient.json("preferredVoice","personal"),result(u->{model.refreshServices();refreshVoice();toast("专属音色已生成，可点试听。");}));}else{toast("生成尚未确认，请重试。");refreshVoice();}});}catch(Exception error){main.post(()->{if(!model.matches(stamp)||ticket!=recordTicket||!page.equals("voice"))return;enrolling=false;refreshVoice();toast("生成未确认："+error.getMessage()+" 完整录音仍在本次会话，可重试。");});}});}

    /**
     * Nulls the login inputs, so login callbacks see that the form is gone. Reconnect calls
     * model.restore. Switching account logs out with false, returns to code login and renders
     * again.
     */
    private void renderSessionRetry() {
        passwordInput = null;
        codeInput = null;
        phoneInput = null;
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.addView(column, fill(ViewGroup.LayoutParams.MATCH_PARENT));
        column.addView(title("问福", 38));
        gap(column, 20);
        column.addView(text("已有登录状态已保留。暂时无法连接服务，请重新连接。", 15, MUTED));
        gap(column, 20);
        column.addView(button("重新连接", true, model::restore), fill(dp(52)));
        gap(column, 10);
        column.addView(button("切换账号", false, () -> {
            model.logout(false);
            passwordMode = false;
            render();
        }), fill(dp(48)));
    }

    /**
     * The form sits in a rounded glass scroll panel at the bottom right, over a video background.
     * The background is stored so render() and onPause can release or pause its video.
     */
    private void renderLogin() {
        loginRetryButton = null;
        passwordModeButton = null;
        otpModeButton = null;
        LoginBackground background = new LoginBackground(this);
        loginBackground = background;
        root.addView(background, fill(ViewGroup.LayoutParams.MATCH_PARENT));

        TextView brand = title("问福", 21);
        brand.setTextColor(Color.WHITE);
        brand.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        brandParams.setMargins(dp(20), dp(24), dp(20), 0);
        background.addView(brand, brandParams);

        ScrollView panelScroll = new ScrollView(this);
        panelScroll.setFillViewport(false);
        panelScroll.setClipToOutline(true);
        // Translucent white fill and stroke with 24dp corners; setClipToOutline trims the
        // scrolling content to that rounded outline.
        panelScroll.setBackground(loginGlass(0x10FFFFFF, 0x61FFFFFF, 24));
        panelScroll.setElevation(0);
        panelScroll.setVerticalScrollBarEnabled(false);
        LinearLayout panel = column();
        int panelPadding = 14;
        panel.setPadding(dp(panelPadding), dp(panelPadding), dp(panelPadding), dp(panelPadding));
        panelScroll.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                dp(290), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        panelParams.setMargins(dp(56), dp(12), dp(20), dp(26));
        background.addView(panelScroll, panelParams);
        // A one-element array, so the insets lambda can update the keyboard height that adaptPanel
        // reads.
        int[] imeBottomInset = new int[]{0};
        // Fits the panel to the available width and to the space above the keyboard.
        Runnable adaptPanel = () -> {
            // Runs only after the background has a real size; before the first layout both sizes
            // are zero.
            if (background.getWidth() <= 0 || background.getHeight() <= 0) {
                return;
            }
            // Screens under 359dp wide get 10dp panel padding instead of 14dp.
            int adaptivePadding = background.getWidth() < dp(359) ? 10 : 14;
            panel.setPadding(dp(adaptivePadding), dp(adaptivePadding),
                    dp(adaptivePadding), dp(adaptivePadding));
            // The width is 290dp, or the background width minus 76dp (the 56dp and 20dp side
            // margins), whichever is smaller, and at least 1px. For example, a 320dp wide screen
            // gives 244dp.
            int maxWidth = Math.max(1, Math.min(dp(290),
                    background.getWidth() - dp(76)));
            int widthMeasure = View.MeasureSpec.makeMeasureSpec(maxWidth,
                    View.MeasureSpec.EXACTLY);
            int heightMeasure = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            // Measuring at that exact width with unbounded height gives the panel's natural
            // height.
            panel.measure(widthMeasure, heightMeasure);
            int bottom = dp(26) + imeBottomInset[0];
            // The height limit leaves the bottom margin (26dp plus keyboard overlap) and 12dp at
            // the top. The scroll view takes the natural height up to that limit and scrolls the
            // rest.
            int maxHeight = background.getHeight() - bottom - dp(12);
            int targetHeight = Math.max(1, Math.min(
                    panel.getMeasuredHeight(), maxHeight));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panelScroll.getLayoutParams();
            // Layout params are set only when something changed. Setting them triggers a layout,
            // which fires the listeners that call adaptPanel again, so this check stops an endless
            // loop.
            if (params.width != maxWidth || params.height != targetHeight || params.bottomMargin != bottom) {
                params.width = maxWidth;
                params.height = targetHeight;
                params.bottomMargin = bottom;
                panelScroll.setLayoutParams(params);
            }
        };
        // The panel is refitted when the background is resized and when the panel's own content
        // changes, such as the status line appearing.
        background.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> adaptPanel.run());
        panel.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> adaptPanel.run());
        if (Build.VERSION.SDK_INT >= 30) {
            background.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets navigation = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                // Only the part of the keyboard above the navigation bar is added. For example, a
                // 300px keyboard over a 48px bar adds 252px to the bottom margin.
                imeBottomInset[0] = Math.max(0, keyboard.bottom - navigation.bottom);
                panelScroll.post(adaptPanel);
                return insets;
            });
            background.requestApplyInsets();
        }

        // Password mode takes a phone number or account name as visible text of up to 47
        // characters. Code mode takes phone input of up to 11 characters.
        phoneInput = passwordMode
                ? field("手机号或账号", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 47)
                : field("请输入手机号", InputType.TYPE_CLASS_PHONE, 11);
        loginFieldStyle(phoneInput, false);
        phoneInput.setText(phoneDraft);
        panel.addView(phoneInput, fill(dp(44)));
        gap(panel, 8);
        passwordInput = null;
        codeInput = null;
        codeButton = null;
        if (passwordMode) {
            passwordInput = passwordField("登录密码");
            loginFieldStyle(passwordInput, false);
            panel.addView(passwordInput, fill(dp(44)));
        } else {
            LinearLayout code = row();
            codeInput = field("6位验证码", InputType.TYPE_CLASS_NUMBER, 6);
            loginFieldStyle(codeInput, true);
            // setSaveEnabled(false) keeps the code out of saved instance state. codeDraft restores
            // it by hand after each render.
            codeInput.setSaveEnabled(false);
            codeInput.setText(codeDraft);
            code.addView(codeInput, weight(1, dp(44)));
            hgap(code, 6);
            codeButton = loginControl("获取验证码", false, this::sendCode);
            codeButton.setTextSize(12);
            codeButton.setPadding(dp(4), 0, dp(4), 0);
            // The code button is 94dp wide on screens under 359dp wide and 100dp otherwise.
            int codeButtonWidth = getResources().getDisplayMetrics().widthPixels
                    / getResources().getDisplayMetrics().density < 359 ? 94 : 100;
            code.addView(codeButton, new LinearLayout.LayoutParams(dp(codeButtonWidth), dp(44)));
            panel.addView(code);
            // After "forgot password", a note explains that the password can be set or reset after
            // verifying the phone and logging in.
            if (resetPasswordAfterOtp) {
                gap(panel, 8);
                panel.addView(loginCopy("验证手机号并登录后，可设置或重设密码。", 12));
            }
        }
        gap(panel, 8);

        LinearLayout consentRow = row();
        // The checkbox has no text of its own. The agreement wording and the two document links
        // sit beside it, and the content description gives screen readers the full meaning.
        loginConsent = new CheckBox(this);
        loginConsent.setText("");
        loginConsent.setContentDescription("同意用户注册协议与隐私政策");
        loginConsent.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        loginConsent.setChecked(consentDraft);
        loginConsent.setMinHeight(dp(44));
        loginConsent.setMinWidth(dp(44));
        loginConsent.setPadding(0, 0, 0, 0);
        consentRow.addView(loginConsent, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout consent = column();
        consent.addView(loginCopy("我已阅读并同意", 12));
        LinearLayout consentLinks = row();
        LeafButton terms = loginTextLink("《用户注册协议》", () -> policy("terms"));
        LeafButton privacy = loginTextLink("《隐私政策》", () -> policy("privacy"));
        terms.setTextSize(12);
        privacy.setTextSize(12);
        terms.setPadding(0, 0, 0, 0);
        privacy.setPadding(0, 0, 0, 0);
        consentLinks.addView(terms, weight(1.1f, dp(44)));
        consentLinks.addView(privacy, weight(1f, dp(44)));
        consent.addView(consentLinks);
        consentRow.addView(consent, weight(1, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(consentRow);

        // Shows the local loginError if there is one, otherwise model.error, and hides itself when
        // empty. The watcher repeats that check on each change and refits the panel, because the
        // panel's height changes.
        loginStatus = loginCopy(loginError.isEmpty() ? model.error : loginError, 12);
        loginStatus.setVisibility(loginStatus.length() == 0 ? View.GONE : View.VISIBLE);
        loginStatus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                loginStatus.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
                panelScroll.post(adaptPanel);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        panel.addView(loginStatus);
        gap(panel, 8);
        loginButton = loginControl("登录", true, this::login);
        loginButton.setTextSize(16);
        panel.addView(loginButton, fill(dp(44)));
        LinearLayout modeRow = row();
        LeafButton switchMode;
        // In password mode the row offers code login and "forgot password"; in code mode it offers
        // password login. Only the references that refreshLoginModes needs are kept.
        if (passwordMode) {
            otpModeButton = loginTextLink("验证码登录", () -> switchLoginMode(false));
            modeRow.addView(otpModeButton, weight(1, dp(44)));
            switchMode = loginTextLink("忘记密码", () -> {
                resetPasswordAfterOtp = true;
                switchLoginMode(false);
            });
        } else {
            switchMode = loginTextLink("密码登录", () -> switchLoginMode(true));
            passwordModeButton = switchMode;
        }
        modeRow.addView(switchMode, weight(1, dp(44)));
        panel.addView(modeRow);
        // Hidden at first. refreshLoginModes shows it when consent is saved but neither password
        // flag is true.
        loginRetryButton = loginTextLink("重试登录服务", this::refreshAuthStatus);
        loginRetryButton.setVisibility(View.GONE);
        panel.addView(loginRetryButton, fill(dp(44)));

        // Filing notice at the bottom of the panel; tapping it opens the public filing lookup site
        // through openExternal.
        TextView icp = loginCopy("闽ICP备2026021481号-1", 11);
        icp.setGravity(Gravity.CENTER);
        icp.setOnClickListener(value -> openExternal("https://beian.miit.gov.cn/"));
        panel.addView(icp, fill(dp(28)));
        // The listener is attached after setChecked(consentDraft), so restoring the draft does not
        // call acceptPrivacy again.
        loginConsent.setOnCheckedChangeListener((value, checked) -> loginConsentChanged(checked));
        // Buttons and cooldown are set from the current state first; refreshAuthStatus then asks
        // the server whether password login is available.
        refreshLoginModes();
        refreshCode();
        refreshAuthStatus();
        panelScroll.post(adaptPanel);
        // The video resumes only while visible. Otherwise onResume calls render(), which builds
        // the login screen again with the activity visible.
        if (visible) {
            background.resumeVideo();
        }
    }

    /**
     * Ticking with no saved consent saves it through acceptPrivacy. If saving fails, the tick is
     * undone and a toast explains why. Ticking with consent already saved re-checks the auth
     * status. Unticking only updates the draft.
     */
    private void loginConsentChanged(boolean checked) {
        consentDraft = checked;
        if (checked && !model.hasConsent() && !model.acceptPrivacy()) {
            consentDraft = false;
            loginConsent.setChecked(false);
            toast("无法保存同意状态，请重试。");
        } else if (checked && model.hasConsent()) {
            refreshAuthStatus();
        }
    }

    /**
     * Rounded translucent rectangle with a 1dp stroke, used for the login panel, fields and
     * buttons.
     */
    private GradientDrawable loginGlass(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(dp(1), stroke);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView loginCopy(String value, int size) {
        TextView view = text(value, size, Color.WHITE);
        view.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        return view;
    }

    /**
     * White text with a shadow, over a ripple on a glass background. The ripple's mask is a solid
     * rounded shape, so the press effect stays inside the 14dp corners.
     */
    private LeafButton loginControl(String label, boolean primary, Runnable action) {
        LeafButton button = button(label, primary, action);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x2EFFFFFF),
                loginGlass(primary ? 0x1FFFFFFF : 0x14FFFFFF, 0x59FFFFFF, 14),
                loginGlass(Color.WHITE, 0, 14)));
        return button;
    }

    /**
     * Transparent until pressed. The ripple is masked to a 10dp rounded rectangle.
     */
    private LeafButton loginTextLink(String label, Runnable action) {
        LeafButton button = loginControl(label, false, action);
        button.setTextSize(13);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x2EFFFFFF),
                new ColorDrawable(Color.TRANSPARENT),
                loginGlass(Color.WHITE, 0, 10)));
        return button;
    }

    /**
     * StateListDrawable uses the first state that matches. The focused state with the stronger
     * stroke must come before the empty default state, which matches every view.
     */
    private void loginFieldStyle(EditText field, boolean code) {
        field.setTextSize(16);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(0xE0FFFFFF);
        field.setPadding(dp(code ? 8 : 12), 0, dp(code ? 8 : 12), 0);
        field.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                loginGlass(0x14FFFFFF, 0xD9FFFFFF, 14));
        background.addState(new int[]{}, loginGlass(0x14FFFFFF, 0x59FFFFFF, 14));
        field.setBackground(background);
    }

    /**
     * Caps input at 256 characters and leaves it out of saved instance state, so the text is not
     * kept when the activity is recreated.
     */
    private EditText passwordField(String hint) {
        EditText field = field(hint, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        field.setSaveEnabled(false);
        // A password is a credential; keep it out of Android's autofill services.
        if (Build.VERSION.SDK_INT >= 26) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        return field;
    }

    /**
     * Blocked while a code request or login is running. Password mode is refused when consent is
     * saved but neither availability flag is true. Any typed password and login error are cleared
     * before the form is rebuilt.
     */
    private void switchLoginMode(boolean wantPassword) {
        if (loginBusy || codeBusy) {
            return;
        }
        if (wantPassword && model.hasConsent()
                && !passwordAvailable && !reviewPasswordAvailable) {
            toast("密码登录暂未就绪，可先使用验证码登录。");
            return;
        }
        if (passwordInput != null) {
            // Clear the typed password before the form is rebuilt.
            passwordInput.setText("");
        }
        passwordMode = wantPassword;
        loginError = "";
        render();
    }

    /**
     * Before consent is saved, availability is unknown, so password mode stays reachable. Login is
     * disabled in password mode while neither flag is true. Every control is locked while busy.
     */
    private void refreshLoginModes() {
        if (passwordModeButton != null) {
            passwordModeButton.setEnabled((!model.hasConsent() || passwordAvailable || reviewPasswordAvailable) && !loginBusy && !codeBusy);
        }
        if (otpModeButton != null) {
            otpModeButton.setEnabled(!loginBusy && !codeBusy);
        }
        if (loginButton != null) {
            loginButton.setEnabled(!loginBusy && !codeBusy && (!passwordMode || passwordAvailable || reviewPasswordAvailable));
        }
        if (loginRetryButton != null) {
            loginRetryButton.setVisibility(
                    model.hasConsent() && !passwordAvailable
                            && !reviewPasswordAvailable && !loginBusy && !codeBusy
                            ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs only when consent is saved and no one is signed in. A reply is dropped if a newer
     * request was made, the auth epoch changed, or (for success) the login form is gone.
     * PhoneLogin.strictTrue decides each flag, so only a genuine true counts.
     */
    private void refreshAuthStatus() {
        if (!model.hasConsent() || !model.owner().isEmpty()) {
            return;
        }
        long revision = ++authStatusRevision;
        long epoch = model.authEpoch;
        model.request("/api/auth/status", null, false, new AppModel.Result() {
            @Override public void success(JSONObject value) {
                if (epoch != model.authEpoch || revision != authStatusRevision || phoneInput == null) {
                    return;
                }
                passwordAvailable = PhoneLogin.strictTrue(value.opt("passwordAvailable"))
                        && PrivacyConsent.LEGAL_VERSION.equals(value.opt("passwordLegalVersion"));
                reviewPasswordAvailable = PhoneLogin.strictTrue(
                        value.opt("reviewPasswordAvailable"))
                        && PrivacyConsent.LEGAL_VERSION.equals(value.opt("passwordLegalVersion"));
                refreshLoginModes();
                if (passwordMode && !passwordAvailable
                        && !reviewPasswordAvailable && loginStatus != null) {
                    loginStatus.setText("密码登录暂时不可用，请切换验证码登录。");
                }
            }

            // A failure is treated as "unavailable": both flags are cleared, which disables
            // password login and shows the retry link.
            @Override public void failure(Exception error) {
                if (epoch != model.authEpoch || revision != authStatusRevision) {
                    return;
                }
                passwordAvailable = false;
                reviewPasswordAvailable = false;
                refreshLoginModes();
                if (passwordMode && loginStatus != null) {
                    loginStatus.setText("暂时无法确认密码登录服务，请重新检查或使用验证码。");
                }
            }
        });
    }

    /**
     * Base single-line input. The LengthFilter stops typing beyond length characters, rather than
     * checking the length afterwards.
     */
    private EditText field(String hint, int inputType, int length) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setTextSize(15);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(leaf(Color.rgb(252, 252, 244), 16, 6));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        return input;
    }

    /**
     * The remaining milliseconds are rounded up to whole seconds; for example, 1,500ms shows 2 and
     * 1ms shows 1. While seconds remain, it reschedules itself every second to count down.
     */
    private void refreshCode() {
        if (codeButton == null) {
            return;
        }
        long seconds = Math.max(0, (cooldownUntil - NativeDiagnostics.now() + 999) / 1000);
        codeButton.setEnabled(!codeBusy && !loginBusy && seconds == 0);
        codeButton.setText(codeBusy ? "正在发送……" : seconds > 0 ? seconds + "秒后重发" : "获取验证码");
        if (seconds > 0) {
            main.postDelayed(this::refreshCode, 1000);
        }
    }

    /**
     * Checks in order: not busy or cooling down, an 11-digit number starting with 1 then 3–9, the
     * consent tick, saved consent, and no restore in progress. codeBusy is set before the request
     * and cleared in both callbacks.
     */
    private void sendCode() {
        if (codeBusy || loginBusy || NativeDiagnostics.now() < cooldownUntil) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!phone.matches("1[3-9][0-9]{9}")) {
            toast("请输入正确的11位手机号。");
            return;
        }
        if (!loginConsent.isChecked()) {
            toast("请先阅读并同意协议与隐私政策。");
            return;
        }
        if (!model.hasConsent() && !model.acceptPrivacy()) {
            toast("无法保存同意状态，请重试。");
            return;
        }
        if (model.restoring) {
            toast("正在恢复已有登录，请稍候。");
            return;
        }
        codeBusy = true;
        refreshCode();
        // A retry keeps the same id while the phone is unchanged.
        if (!phone.equals(codeRequestPhone)) {
            codeRequestPhone = phone;
            codeRequestId = UUID.randomUUID().toString();
        }
        // A reply from before a sign-in or sign-out (a changed auth epoch) is dropped.
        long epoch = model.authEpoch;
        model.request("/api/auth/code", ApiClient.json("phone", phone,
                "requestId", codeRequestId), false, new AppModel.Result() {
            @Override public void success(JSONObject value) {
                if (epoch != model.authEpoch) {
                    return;
                }
                codeBusy = false;
                challenge = value.optString("challengeId");
                challengePhone = phone;
                // The cooldown comes from the server's retryAfter in seconds, default 60 and at
                // least 1. For example, 90 sets cooldownUntil 90,000ms ahead.
                cooldownUntil = NativeDiagnostics.now() + Math.max(1, value.optInt("retryAfter", 60)) * 1000L;
                loginStatus.setText("验证码请求已确认，请查看短信。");
                refreshCode();
                refreshLoginModes();
            }

            @Override public void failure(Exception error) {
                if (epoch != model.authEpoch) {
                    return;
                }
                codeBusy = false;
                loginStatus.setText(error.getMessage());
                refreshCode();
                refreshLoginModes();
            }
        });
    }

    /**
     * Password mode keeps the identity exactly as typed; code mode trims it. After the same
     * consent and restore checks as sendCode, the password is cleared from its field as soon as
     * the request starts. On success, drafts and inputs are dropped, the home tab opens, shown
     * invitations reset, setup is requested if asked for, and playback recovers. On failure, the
     * message goes to loginError, which render() shows.
     */
    private void login() {
        if (loginBusy || codeBusy || phoneInput == null) return;
        boolean requestedPassword = passwordMode;
        String phoneValue = phoneInput.getText().toString();
        String phone = requestedPassword ? phoneValue : phoneValue.trim();
        if (!(requestedPassword
                ? PhoneLogin.passwordIdentity(phone, passwordAvailable, reviewPasswordAvailable)
                : PhoneLogin.phone(phone))) {
            toast(requestedPassword ? "请输入正确的手机号或可用账号。" : "请输入正确的11位手机号。");
            return;
        }
        if (!loginConsent.isChecked()) {
            toast("请先阅读并同意协议与隐私政策。");
            return;
        }
        if (!model.hasConsent() && !model.acceptPrivacy()) {
            toast("无法保存同意状态，请重试。");
            return;
        }
        if (model.restoring) {
            toast("正在恢复已有登录，请稍候。");
            return;
        }
        String secret = requestedPassword ? passwordInput.getText().toString() : codeInput.getText().toString().trim();
        boolean secretValid = requestedPassword
                ? PhoneLogin.passwordIdentity(phone, passwordAvailable, reviewPasswordAvailable) && PhoneLogin.password(secret)
                : PhoneLogin.code(secret);
        if (!secretValid) {
            toast(requestedPassword ? "请填写8–128个字符的密码。" : "请填写6位验证码。");
            return;
        }
        boolean codeSubmission = !requestedPassword;
        loginBusy = true;
        refreshLoginModes();
        loginButton.setText("正在登录……");
        loginStatus.setText("");
        if (passwordInput != null) passwordInput.setText("");
        AppModel.Result callback = new AppModel.Result() {
            public void success(JSONObject ignored) {
                loginBusy = false;
                loginError = "";
                codeDraft = "";
                phoneDraft = "";
                consentDraft = false;
                passwordInput = null;
                codeInput = null;
                phoneInput = null;
                hideKeyboard();
                page = "home"; detail = "";
                shownInvitations.clear();
                promptSetupPending = codeSubmission && model.canSetPassword()
                        && resetPasswordAfterOtp;
                resetPasswordAfterOtp = false;
                render();
                PlaybackService.recover(model);
            }

            public void failure(Exception error) {
                loginBusy = false;
                loginError = error.getMessage();
                render();
            }
        };
        if (requestedPassword) {
            model.passwordLogin(phone, secret, callback);
        } else {
            // The challenge is sent only when this phone is the one the code was sent to;
            // otherwise an empty challenge is sent.
            model.login(phone, secret,
                    phone.equals(challengePhone) ? challenge : "", callback);
        }
    }

    /**
     * Accounts that reviewAccount() marks are told their password is managed elsewhere. If the
     * model allows setting a password now, setup opens. Otherwise the user can log out and verify
     * by code, with resetPasswordAfterOtp set so setup follows the login.
     */
    private void passwordSettings() {
        if (reviewAccount()) {
            reading("账号密码", "此账号的登录密码由授权管理员维护，不使用手机号验证码修改。");
            return;
        }
        if (model.canSetPassword()) { passwordSetup(false); return; }
        LinearLayout layout = sheet("设置或重设登录密码");
        layout.addView(text("为保护账号，设置密码需要先验证手机号。当前保存的登录状态不能直接用于设置密码。",
                14, INK));
        gap(layout, 14);
        layout.addView(button("退出并用验证码验证", true, () -> {
            resetPasswordAfterOtp = true;
            passwordMode = false;
            promptSetupPending = false;
            closeDialog(); model.logout(false); render();
        }), fill(dp(52))); gap(layout, 8);
        layout.addView(button("暂不修改", false, this::closeDialog), fill(dp(48)));
    }

    /**
     * Runs when the session arrives after a login. The flag is cleared before opening, so the
     * setup sheet is offered only once.
     */
    private void showRequestedPasswordSetup() {
        if (promptSetupPending && model.canSetPassword()) {
            promptSetupPending = false;
            passwordSetup(false);
        }
    }

    /**
     * Needs model.canSetPassword(); otherwise a toast asks for a new code login. The title depends
     * on whether the person already has a password. Both fields are cleared on cancel, on dismiss
     * and before submitting, so the password lives on only in the local variable sent to
     * setPassword.
     */
    private void passwordSetup(boolean firstTime) {
        if (!model.canSetPassword()) {
            toast("验证码验证已过期，请重新用验证码登录。");
            return;
        }
        LinearLayout layout = sheet(
                model.person().optBoolean("hasPassword") ? "重设登录密码" : "设置登录密码");
        Dialog current = dialog;
        layout.addView(text("以后可以使用手机号和密码登录。密码需8–128个字符，本机不会保存密码。修改成功后其他设备需重新登录。", 13, MUTED));
        gap(layout, 12);
        EditText first = passwordField("新密码，8–128个字符");
        EditText second = passwordField("再输入一次新密码");
        layout.addView(first, fill(dp(50))); gap(layout, 9);
        layout.addView(second, fill(dp(50))); gap(layout, 12);
        // A placeholder action; the real handler is set below, because it needs save itself.
        LeafButton save = button("保存密码", true, () -> {});
        layout.addView(save, fill(dp(52))); gap(layout, 8);
        layout.addView(button(firstTime ? "以后再设置" : "取消", false, () -> {
            first.setText(""); second.setText(""); closeDialog();
        }), fill(dp(48)));
        // Replaces sheet()'s dismiss listener, so it calls dialogDismissed itself after wiping
        // both fields.
        current.setOnDismissListener(ignored -> {
            first.setText(""); second.setText(""); dialogDismissed(current);
        });
        save.setOnClickListener(ignored -> {
            String password = first.getText().toString();
            // PhoneLogin.confirmation checks the password rules and that both entries match,
            // before anything is sent.
            if (!PhoneLogin.confirmation(password, second.getText().toString())) {
                toast("密码需8–128个字符，且两次输入一致。");
                return;
            }
            first.setText(""); second.setText("");
            save.setEnabled(false);
            model.setPassword(password, new AppModel.Result() {
                public void success(JSONObject ignored) {
                    // The sheet is closed, or the button unlocked, only if this sheet is still the
                    // open one; the toast shows either way.
                    if (dialog == current) closeDialog();
                    toast("密码已保存，可使用手机号和密码登录。");
                }
                public void failure(Exception error) {
                    if (dialog == current) save.setEnabled(true);
                    toast(error.getMessage());
                }
            });
        });
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view it does nothing.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Onboarding layout: a padded body with no top bar or bottom nav, so the profile must be saved
     * or the user must log out.
     */
    private void renderProfile(boolean onboarding) {
        body = column(); body.setPadding(dp(22), dp(22), dp(22), dp(16));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        renderProfileFields(onboarding);
    }

    /**
     * In onboarding the header button logs out; when editing, it returns. Onboarding starts with
     * an empty name. Each radio button needs a generated id so the RadioGroup can keep exactly one
     * checked.
     */
    private void renderProfileFields(boolean onboarding) {
        heading(onboarding ? "让我们认识一下" : "把称呼留给熟悉的人",
                onboarding ? "欢迎来到问福" : "个人资料", () -> {
                    if (onboarding) logout(); else { detail = ""; render(); }
                }, onboarding ? "退出" : "返回");
        EditText name = field("请输入姓名", InputType.TYPE_CLASS_TEXT, 20);
        if (!onboarding) name.setText(model.person().optString("name"));
        body.addView(name, fill(dp(52))); gap(body, 12);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton male = new RadioButton(this);
        RadioButton female = new RadioButton(this);
        male.setText("男"); female.setText("女");
        male.setId(View.generateViewId()); female.setId(View.generateViewId());
        group.addView(male, weight(1, dp(48))); group.addView(female, weight(1, dp(48)));
        String current = model.person().optString("gender");
        if (current.equals("male")) male.setChecked(true);
        else if (current.equals("female")) female.setChecked(true);
        body.addView(group); gap(body, 12);
        LeafButton save = button(onboarding ? "保存并开始" : "保存资料", true, () -> {});
        // Needs a trimmed, non-empty name and a chosen gender. onboardingPending is sent as false.
        // On success, onboarding goes to the home tab and editing returns to the mine tab; family
        // data is then refreshed.
        save.setOnClickListener(v -> {
            String nickname = name.getText().toString().trim();
            if (nickname.isEmpty() || !(male.isChecked() || female.isChecked())) {
                toast("请填写姓名并选择性别。"); return;
            }
            save.setEnabled(false);
            model.profile(ApiClient.json("name", nickname,
                    "gender", male.isChecked() ? "male" : "female",
                    "onboardingPending", false), new AppModel.Result() {
                public void success(JSONObject ignored) {
                    hideKeyboard();
                    detail = ""; page = onboarding ? "home" : "mine"; render();
                    model.refreshFamily(); toast("个人资料已保存。");
                }
                public void failure(Exception error) {
                    save.setEnabled(true); toast(error.getMessage());
                }
            });
        });
        body.addView(save, fill(dp(52)));
    }

    /**
     * The stamp is taken at render time, so an accept from this screen is refused if the session
     * has changed since. Tapping a tab stores its index and rebuilds the screen.
     */
    private void renderFamily() {
        AppModel.Stamp stamp = model.stamp();
        heading("让熟悉的声音相伴", "家庭", this::invite, "绑定家人");
        String[] tabs = {"我的家人", "家人音色", "收到邀请", "已发邀请"};
        LinearLayout tabRow = row();
        for (int i = 0; i < tabs.length; i++) {
            String tab = tabs[i]; boolean active = familyGroup == i; int value = i;
            LeafButton button = button(tab, active, () -> { familyGroup = value; render(); });
            button.setTextSize(10); tabRow.addView(button, weight(1, dp(48)));
            if (i < tabs.length - 1) hgap(tabRow, 3);
        }
        body.addView(tabRow); gap(body, 10);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, dp(4));
        LinearLayout list = column();
        list.setPadding(dp(14), dp(14), dp(14), dp(14));
        list.setBackground(leaf(PALE, 10, 32));
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Groups 0 and 1 come from model.family's "asOwner" and "asMember" arrays. Group 2 uses
        // the pending invitations and group 3 the sent ones.
        JSONArray items = familyGroup == 0 ? AppModel.array(model.family, "asOwner")
                : familyGroup == 1 ? AppModel.array(model.family, "asMember")
                : familyGroup == 2 ? model.pending : model.sent;
        // An empty group shows its tab name, a hint for that group and a reconnect button that
        // reloads family data.
        if (items.length() == 0) {
            TextView empty = title(tabs[familyGroup], 22);
            empty.setGravity(Gravity.CENTER);
            list.addView(empty); gap(list, 18);
            list.addView(text(familyGroup == 0 ? "邀请家人登录并同意，分享你的音色。"
                    : familyGroup == 1 ? "家人录好音色并与你绑定后，会显示在这里。"
                    : familyGroup == 2 ? "暂时没有收到的邀请。"
                    : "暂时没有已发出的邀请。", 13, MUTED));
            gap(list, 12); list.addView(button("重新连接", false, model::refreshFamily), fill(dp(48)));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = column();
            card.setPadding(dp(4), dp(9), dp(4), dp(12));
            // A received invitation is titled by the sender's relation, then the sender's name,
            // then a generic word for family member. Other groups use the nickname.
            card.addView(title(familyGroup == 2
                    ? item.optString("senderRelation", item.optString("senderName", "家人"))
                    : item.optString("nickname", "家人"), 21));
            gap(card, 6);
            card.addView(text(familyGroup == 0 ? "家人可选择我的音色"
                    : familyGroup == 1 ? (item.optBoolean("voiceReady")
                    ? "可以使用家人的音色" : "家人还未录制音色")
                    : familyGroup == 2
                    ? item.optString("senderName", "家人") + " 邀请与你绑定"
                    : (item.optBoolean("registered")
                    ? "等待对方同意" : "等待家人登录"), 12, MUTED));
            gap(card, 10);
            LinearLayout actions = row();
            if (familyGroup == 2) {
                actions.addView(button("同意", true, () -> acceptFamily(item, stamp)),
                        weight(1, dp(48))); hgap(actions, 8);
                actions.addView(button("忽略", false,
                        () -> familyAction("/api/family/decline",
                                "ownerId", item.optString("ownerId"))), weight(1, dp(48)));
            } else {
                // In the sent group the button withdraws the invitation by memberId. In the owner
                // and member groups it unbinds, after confirmation, using memberId or ownerId.
                // Playback is invalidated first, since a shared voice may disappear.
                actions.addView(button(familyGroup == 3 ? "撤回" : "解除", false, () -> {
                    String id = item.optString(familyGroup == 0 || familyGroup == 3
                            ? "memberId" : "ownerId");
                    if (familyGroup == 3) familyAction("/api/family/cancel-invite", "memberId", id);
                    else new AlertDialog.Builder(this).setTitle("解除家庭绑定？")
                            .setMessage("不再共享个人音色，各自问题记录保留。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("解除", (d, w) -> {
                                PlaybackService.invalidate();
                                familyAction("/api/family/unbind", "otherId", id);
                            }).show();
                }), weight(1, dp(48)));
            }
            card.addView(actions); list.addView(card, fill(ViewGroup.LayoutParams.WRAP_CONTENT));
            if (i < items.length() - 1) {
                gap(list, 8); View divider = new View(this);
                divider.setBackgroundColor(Color.rgb(220, 226, 206));
                list.addView(divider, fill(dp(1))); gap(list, 8);
            }
        }
    }

    /**
     * True only when the person's authMode is exactly "review"; such accounts manage passwords and
     * invitations differently.
     */
    private boolean reviewAccount() {
        return "review".equals(model.person().optString("authMode"));
    }

    /**
     * Phone invitation is offered only to accounts that reviewAccount() does not mark.
     */
    private void invite() {
        LinearLayout layout = sheet("绑定家人");
        layout.addView(text(reviewAccount()
                ? "使用邀请码添加家人。此账号只能与同一授权范围内的账号绑定。"
                : "可生成邀请码给家人，或填写家人提供的邀请码；绑定前需主动同意。", 13, MUTED));
        gap(layout, 14);
        layout.addView(button("生成邀请码", true, this::generateFamilyCode), fill(dp(48)));
        gap(layout, 8);
        layout.addView(button("填写邀请码并绑定", false, this::bindFamilyCode), fill(dp(48)));
        if (!reviewAccount()) {
            gap(layout, 8);
            layout.addView(button("通过手机号发送邀请", false, this::inviteByPhone), fill(dp(48)));
        }
    }

    /**
     * requestDialog lets the reply tell whether this sheet is still open; if not, the reply is
     * ignored.
     */
    private void generateFamilyCode() {
        LinearLayout panel = sheet("生成家人邀请码");
        final Dialog requestDialog = dialog;
        panel.addView(text("请填写对方的称呼。生成后由对方填写六位邀请码，并主动同意绑定。", 13, MUTED)); gap(panel, 12);
        EditText nickname = field("家人称呼，例如爸爸、妈妈", InputType.TYPE_CLASS_TEXT, 12); panel.addView(nickname, fill(dp(50))); gap(panel, 12);
        LeafButton generate = button("生成邀请码", true, () -> {}); panel.addView(generate, fill(dp(48)));
        generate.setOnClickListener(v -> {
            String value = nickname.getText().toString().trim();
            if (value.isEmpty()) { toast("请填写家人称呼。"); return; }
            generate.setEnabled(false);
            model.request("/api/family/invite", ApiClient.json("nickname", value), true, new AppModel.Result() {
                // FamilyInvitation.confirmed vets the code and expiry before the casts to String
                // and Number. The code then appears in a new sheet, with the validity in whole
                // minutes; for example, an expiresIn of 600 gives 10.
                public void success(JSONObject invite) { if (dialog != requestDialog) return; Object code = invite.opt("code"), seconds = invite.opt("expiresIn"); if (!FamilyInvitation.confirmed(code, seconds)) { generate.setEnabled(true); toast("邀请码尚未确认，请重试。"); return; } LinearLayout ready = sheet("家人邀请码"); ready.addView(title((String) code, 32)); gap(ready, 12); ready.addView(text("请把邀请码告诉家人，由家人填写并主动同意。有效期 " + (((Number) seconds).longValue() / 60) + " 分钟。", 14, INK)); }
                public void failure(Exception error) { if (dialog == requestDialog) generate.setEnabled(true); toast(error.getMessage()); }
            });
        });
    }

    /**
     * FamilyInvitation.code vets the six-digit input before anything is sent. On success, playback
     * is invalidated and account, family and service data are all refreshed.
     */
    private void bindFamilyCode() {
        LinearLayout panel = sheet("同意并绑定家人");
        final Dialog requestDialog = dialog;
        panel.addView(text("请输入家人提供的六位邀请码。点击下方按钮表示同意绑定，并按已有授权共享个人音色。", 13, MUTED)); gap(panel, 12);
        EditText code = field("六位家人邀请码", InputType.TYPE_CLASS_NUMBER, 6);
        code.setSaveEnabled(false); panel.addView(code, fill(dp(50))); gap(panel, 12);
        LeafButton bind = button("同意并绑定", true, () -> {}); panel.addView(bind, fill(dp(48)));
        bind.setOnClickListener(v -> {
            String value = code.getText().toString();
            if (!FamilyInvitation.code(value)) { toast("请填写六位家人邀请码。"); return; }
            bind.setEnabled(false);
            model.request("/api/family/bind", ApiClient.json("code", value), true, new AppModel.Result() {
                public void success(JSONObject binding) {
                    if (dialog == requestDialog) closeDialog();
                    PlaybackService.invalidate(); model.sync(); model.refreshFamily(); model.refreshServices(); toast("已同意绑定。");
                }
                public void failure(Exception error) { if (dialog == requestDialog) bind.setEnabled(true); toast(error.getMessage()); }
            });
        });
    }

    /**
     * Checks the phone with the same pattern as sendCode. The send button is unlocked on failure
     * even if the sheet has changed.
     */
    private void inviteByPhone() {
        LinearLayout panel = sheet("手机号邀请家人");
        final Dialog requestDialog = dialog;
        panel.addView(text("家人登录后需同意。已就绪子女音色会自动优先，也可以更换。", 13, MUTED)); gap(panel, 12);
        EditText nickname = field("家人称呼，例如爸爸、妈妈", InputType.TYPE_CLASS_TEXT, 12), phone = field("家人11位手机号", InputType.TYPE_CLASS_PHONE, 11); panel.addView(nickname, fill(dp(50))); gap(panel, 9); panel.addView(phone, fill(dp(50))); gap(panel, 14);
        LeafButton send = button("发送绑定邀请", true, () -> {}); panel.addView(send, fill(dp(48)));
        send.setOnClickListener(v -> {
            String name = nickname.getText().toString().trim(), value = phone.getText().toString().trim();
            if (name.isEmpty() || !value.matches("1[3-9][0-9]{9}")) { toast("请填写称呼和正确的手机号。"); return; }
            send.setEnabled(false);
            model.request("/api/family/invite-by-phone", ApiClient.json("phone", value, "nickname", name), true, new AppModel.Result() { public void success(JSONObject result) { if (dialog == requestDialog) closeDialog(); model.refreshFamily(); toast("邀请已发送，等待家人登录并同意。"); } public void failure(Exception error) { send.setEnabled(true); toast(error.getMessage()); } });
        });
    }

    /**
     * Shared handler for decline, withdraw and unbind: after success it syncs the account,
     * refreshes family data and confirms with a toast.
     */
    private void familyAction(String path, String key, String value) { request(path, ApiClient.json(key, value), result -> { model.sync(); model.refreshFamily(); toast("已保存。"); }); }

    // Resets invitation state whenever the signed-in owner or the auth epoch changes.
    private void syncInvitationSession() {
        String owner = model.owner();
        if (invitationOwner.equals(owner) && invitationEpoch == model.authEpoch) return;
        invitationOwner = owner; invitationEpoch = model.authEpoch; shownInvitations.clear(); invitationBusy = false; invitationAcceptButton = null;
    }

    /**
     * Recording the key in shownInvitations keeps the popup from showing this invitation again.
     * The popup's accept button is disabled while the request runs. A reply from another session
     * is ignored. Either outcome posts showInvitation, so the next pending invitation can appear.
     */
    private void acceptFamily(JSONObject invite, AppModel.Stamp stamp) {
        syncInvitationSession();
        if (invitationBusy || model.owner().isEmpty() || !model.matches(stamp) || invite.optString("ownerId").isEmpty()) return;
        shownInvitations.add(invite.optString("ownerId") + ":" + invite.optString("createdAt"));
        invitationBusy = true;
        Dialog current = dialog; LeafButton currentButton = invitationAcceptButton; if (currentButton != null) currentButton.setEnabled(false);
        PlaybackService.invalidate();
        model.request("/api/family/accept", ApiClient.json("ownerId", invite.optString("ownerId")), true, new AppModel.Result() {
            public void success(JSONObject accepted) {
                if (!model.matches(stamp)) return;
                invitationBusy = false; if (dialog == current) closeDialog(); model.refreshServices(); refreshHome(); if (page.equals("family")) render(); toast(accepted.optBoolean("autoVoiceApplied") ? "已绑定并自动使用子女音色，可更换。" : "已同意绑定，音色就绪后可使用。"); main.post(() -> showInvitation());
            }
            public void failure(Exception error) { if (!model.matches(stamp)) return; invitationBusy = false; if (dialog == current && currentButton != null) currentButton.setEnabled(true); toast(error.getMessage()); main.post(() -> showInvitation()); }
        });
    }

    /**
     * Shows nothing unless the activity is visible, signed in and focused, with no restore, login,
     * accept or sheet in progress. It then opens a popup for the first invitation with an owner id
     * whose key is not yet in shownInvitations. add returns false for keys already seen, and the
     * method returns after opening one popup.
     */
    private void showInvitation() {
        syncInvitationSession();
        if (!visible || !model.hasConsent() || model.owner().isEmpty() || model.restoring || loginBusy || invitationBusy || dialog != null || isFinishing() || isDestroyed() || !hasWindowFocus()) return;
        for (int index = 0; index < model.pending.length(); index++) { JSONObject invite = model.pending.optJSONObject(index); if (invite == null || invite.optString("ownerId").isEmpty() || !shownInvitations.add(invite.optString("ownerId") + ":" + invite.optString("createdAt"))) continue; AppModel.Stamp ownerStamp = model.stamp(); LinearLayout panel = sheet(invite.optString("senderRelation", invite.optString("senderName", "家人")) + " 想与你绑定"); panel.addView(text("同意后自动使用已就绪子女音色，可在「更换声音」中更换。", 14, INK)); gap(panel, 18); LinearLayout actions = row(); actions.addView(button("稍后", false, this::closeDialog), weight(1, dp(48))); hgap(actions, 10); invitationAcceptButton = button("同意绑定", true, () -> acceptFamily(invite, ownerStamp)); actions.addView(invitationAcceptButton, weight(1, dp(48))); panel.addView(actions); return; }
    }

    /**
     * Fixes the grid height at 330dp on compact screens and 450dp otherwise, but never taller than
     * a bounded parent allows. For example, if the parent offers at most 300dp on a compact
     * screen, the grid is 300dp.
     */
    private LinearLayout mineGrid() {
        LinearLayout grid = new LinearLayout(this) {
            // Fixed grid height, capped by the available height when it is bounded.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int ideal = dp(compact() ? 330 : 450), height = ideal;
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) height = Math.min(height, MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        grid.setOrientation(LinearLayout.VERTICAL);
        return grid;
    }

    private void renderMine() {
        JSONObject person = model.person();
        // Appending the placeholder character makes substring(0, 1) work even when the name is
        // empty. Any gender other than "male" shows as the female label.
        LinearLayout profile = row(); profile.setPadding(dp(12), dp(9), dp(12), dp(9)); profile.setBackground(leaf(PALE, 9, 28)); TextView avatar = title((person.optString("name") + "听").substring(0, 1), 22); avatar.setGravity(Gravity.CENTER); avatar.setTextColor(GREEN); avatar.setBackground(leaf(Color.rgb(228, 235, 215), 24, 7)); profile.addView(avatar, new LinearLayout.LayoutParams(dp(42), dp(42))); hgap(profile, 12); LinearLayout copy = column(); copy.addView(title(person.optString("name", "问福用户"), 20)); copy.addView(text(person.optString("phoneMasked") + "   " + (person.optString("gender").equals("male") ? "男" : "女"), 11, MUTED)); profile.addView(copy, weight(1, ViewGroup.LayoutParams.WRAP_CONTENT)); profile.addView(button("编辑", false, () -> { detail = "profile"; render(); }), new LinearLayout.LayoutParams(dp(70), dp(48))); body.addView(profile, fill(compact() ? dp(64) : dp(76))); gap(body, compact() ? 10 : 16);
        String[] labels = { "我的点赞", "我的收藏", "我的音色", "个人音色会员", "发布 AI 提问", "应用设置" }, icons = { "heart", "star", "music", "diamond", "pencil", "settings" };
        String[] notes = { model.likes.size() + " 条喜欢", model.favorites.size() + " 条珍藏", "用熟悉的声音相伴", model.voice.optBoolean("member") ? "已开通" : "查看会员", "分享一句好奇", "协议 · 反馈 · 更新" };
        // labels, icons, notes and targets are parallel arrays indexed 0 to 5, two per grid row.
        Runnable[] targets = { () -> { detail = "likes"; render(); }, () -> { detail = "favorites"; render(); }, () -> navigate("voice"), this::membership, this::communityMenu, this::settings };
        // Three rows of two cells, with index = row * 2 + column; for example, row 1 column 1 is
        // index 3, membership. The corner radii are mirrored between columns. The touch listener
        // only dims and scales on press and always returns false, so the click still runs.
        LinearLayout grid = mineGrid(); body.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); for (int row = 0; row < 3; row++) { LinearLayout line = row(); for (int column = 0; column < 2; column++) { int index = row * 2 + column; LinearLayout item = column(); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(dp(12), dp(compact() ? 9 : 14), dp(10), dp(9)); item.setBackground(leaf(Color.rgb(250, 251, 240), column == 0 ? 9 : 28, column == 0 ? 28 : 9)); item.setClickable(true); item.setFocusable(true); item.setContentDescription(labels[index] + "，" + notes[index]); item.setOnClickListener(v -> targets[index].run()); item.setOnTouchListener((view, event) -> { float scale; if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { view.setAlpha(.78f); scale = .985f; } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { view.setAlpha(1f); scale = 1f; } else return false; view.setScaleX(scale); view.setScaleY(scale); return false; }); item.addView(iconView(icons[index], compact() ? 20 : 24)); gap(item, compact() ? 4 : 8); item.addView(text(labels[index], compact() ? 14 : 16, GREEN)); gap(item, compact() ? 3 : 7); item.addView(text(notes[index], 10, MUTED)); line.addView(item, weight(1, ViewGroup.LayoutParams.MATCH_PARENT)); if (column == 0) hgap(line, 10); } grid.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); if (row < 2) gap(grid, 10); }
    }

    private void renderCollection(String mode) {
        heading("把喜欢的日常留下", mode.equals("likes") ? "我的点赞" : "我的收藏", () -> { detail = ""; render(); }, "返回");
        // Shows a reversed copy of the model's list, so the last entry comes first. An empty list
        // offers a way back to listening.
        ArrayList<String> ids = new ArrayList<>(mode.equals("likes") ? model.likes : model.favorites); Collections.reverse(ids); ScrollView scroll = new ScrollView(this); LinearLayout list = column(); scroll.addView(list); body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); if (ids.isEmpty()) { list.addView(text("这里还空着", 18, MUTED)); gap(list, 14); list.addView(button("去听问题", false, () -> navigate("home"))); }
        // Ids that model.question cannot resolve are skipped. Each remove button toggles the
        // record off through the model.
        for (String id : ids) { JSONObject question = model.question(id); if (question == null) continue; LinearLayout item = row(); item.addView(text(question.optString("text"), 15, INK), weight(1, ViewGroup.LayoutParams.WRAP_CONTENT)); hgap(item, 8); LeafButton remove = button("", false, () -> model.toggleRecord(mode, id)); remove.icon(mode.equals("likes") ? "heart" : "star", false, 22); remove.setSelected(true); remove.setContentDescription(mode.equals("likes") ? "取消点赞" : "取消收藏"); item.addView(remove, new LinearLayout.LayoutParams(dp(48), dp(48))); item.setPadding(0, dp(12), 0, dp(12)); list.addView(item); }
    }

    /**
     * Opens a loading sheet. A config reply replaces it with showProducts; a failure leaves a
     * disabled pay button and the order recovery button in place. Both replies are ignored once
     * another sheet has opened.
     */
    private void membership() {
        LinearLayout panel = sheet("个人音色会员"); TextView loading = text("正在读取会员产品与订单状态……", 14, MUTED); panel.addView(loading);
        final Dialog requestDialog = dialog;
        model.request("/api/payments/config", null, true, new AppModel.Result() { public void success(JSONObject result) { if (dialog != requestDialog) return; paymentConfig = result; showProducts(0); } public void failure(Exception error) { if (dialog != requestDialog) return; loading.setText("会员支付服务尚未完成配置，暂时无法购买。公共声音仍可免费使用。"); gap(panel, 12); LeafButton unavailable = button("支付暂不可用", true, () -> {}); unavailable.setEnabled(false); panel.addView(unavailable, fill(dp(48))); gap(panel, 8); panel.addView(button("恢复并查询订单", false, () -> refreshOrder(true)), fill(dp(48))); } });
    }

    /**
     * Shows one product per page. The page is clamped to between 0 and count − 1, and count is at
     * least 1, so an empty product list still shows one page. Prices are in minor units; for
     * example, 1990 displays as ¥19.90.
     */
    private void showProducts(int requestedPage) {
        LinearLayout panel = sheet("个人音色会员");
        JSONArray products = AppModel.array(paymentConfig, "products");
        int count = Math.max(1, products.length());
        int page = Math.max(0, Math.min(requestedPage, count - 1));
        productPage = page;
        JSONObject entitlement = paymentConfig.optJSONObject("entitlement");
        boolean active = entitlement != null && entitlement.optBoolean("active");
        panel.addView(text(active ? "会员权益已确认开通。" : "个人音色可试听10个不同问题，公共音色免费。",
                13, MUTED));
        gap(panel, 12);
        JSONObject product = products.optJSONObject(page);
        if (product == null) {
            panel.addView(text("产品正在配置，暂时无法购买。", 16, INK));
        } else {
            panel.addView(title(product.optInt("months") + " 个月个人音色会员", 22));
            gap(panel, 8);
            panel.addView(text(String.format(Locale.CHINA, "¥%.2f · 一次性购买，到期不自动续费",
                    product.optInt("priceMinor") / 100.0), 14, GREEN));
            gap(panel, 16);
            JSONObject android = paymentConfig.optJSONObject("android");
            Set<String> productChannels = AppModel.strings(AppModel.array(product, "channels"));
            String[] channels = {"wechat", "alipay"};
            for (String channel : channels) {
                // A channel is enabled only if payments are on, the Android config enables that
                // channel, and the product lists it. All channels are disabled while paymentBusy.
                boolean enabled = paymentConfig.optBoolean("enabled") && android != null
                        && android.optBoolean(channel.equals("wechat") ? "wechatEnabled" : "alipayEnabled")
                        && productChannels.contains(channel);
                LeafButton payment = button(channel.equals("wechat") ? "微信支付" : "支付宝支付", true,
                        () -> payProduct(product, channel));
                payment.setEnabled(enabled && !paymentBusy);
                panel.addView(payment, fill(dp(48)));
                gap(panel, 8);
            }
            if (!paymentConfig.optBoolean("enabled")) {
                panel.addView(text("商户尚未配置，付款暂不可用。", 12, MUTED));
            }
        }
        gap(panel, 7);
        panel.addView(button("恢复并查询订单", false, () -> refreshOrder(true)), fill(dp(48)));
        dialogPaging(panel, page, count, () -> showProducts(page - 1), () -> showProducts(page + 1));
    }

    /**
     * Asks for confirmation first. Continuing sets paymentBusy and redraws, which disables the pay
     * buttons. Each attempt gets a new requestId. The open sheet is captured, so the reply can
     * tell whether the user is still on it.
     */
    private void payProduct(JSONObject product, String channel) {
        if (paymentBusy) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("确认会员购买")
                .setMessage(product.optInt("months") + "个月 · "
                        + String.format(Locale.CHINA, "¥%.2f", product.optInt("priceMinor") / 100.0)
                        + "\n一次性支付，不自动扣费。仅在支付服务端核验成功后开通权益。")
                .setNegativeButton("取消", null)
                .setPositiveButton("继续支付", (confirmation, which) -> {
                    paymentBusy = true;
                    showProducts(productPage);
                    AppModel.Stamp stamp = model.stamp();
                    Dialog opened = dialog;
                    model.request("/api/payments/orders", ApiClient.json(
                            "productId", product.optString("id"),
                            "channel", channel,
                            "requestId", UUID.randomUUID().toString()), true, new AppModel.Result() {
                        @Override
                        public void success(JSONObject response) {
                            // Busy is cleared before the stamp check, so a reply from another
                            // session still unlocks the buttons.
                            paymentBusy = false;
                            if (!model.matches(stamp)) {
                                return;
                            }
                            String orderId = response.optString("orderId");
                            JSONObject payment = response.optJSONObject("payment");
                            if (orderId.isEmpty() || payment == null) {
                                toast("支付订单尚未确认，请稍后查询。");
                                return;
                            }
                            // The product sheet was closed meanwhile: keep the order for a later status query.
                            if (dialog != opened) {
                                NativePayments.remember(MainActivity.this, stamp.owner, orderId);
                                toast("订单已创建，请重新打开会员页面查询；尚未发起付款。");
                                return;
                            }
                            // A launch failure shows as a toast. Either way the product sheet is
                            // redrawn with paymentBusy cleared.
                            try {
                                NativePayments.launch(MainActivity.this, model, stamp.owner,
                                        orderId, channel, payment);
                            } catch (Exception exception) {
                                toast(exception.getMessage());
                            }
                            showProducts(productPage);
                        }

                        @Override
                        public void failure(Exception exception) {
                            paymentBusy = false;
                            if (dialog == opened) {
                                showProducts(productPage);
                            }
                            toast(exception.getMessage());
                        }
                    });
                })
                .show();
    }

    /**
     * NativePayments keeps at most one pending order id per owner here. With no order, only
     * service data is refreshed. Otherwise the server status decides: PAID and REVOKED forget the
     * order, REFUND_REVIEW and unknown states keep it. A call from onResume passes false, which
     * hides most toasts, though PAID still toasts while visible.
     */
    private void refreshOrder(boolean revealStatus) {
        String owner = model.owner();
        String orderId = NativePayments.pending(this, owner);
        if (owner.isEmpty()) {
            return;
        }
        if (orderId.isEmpty()) {
            if (revealStatus) {
                toast("本机没有待确认订单。登录后服务端已开通的会员会自动同步。");
            }
            model.refreshServices();
            return;
        }
        request("/api/payments/orders/status", ApiClient.json("orderId", orderId), status -> {
            String state = status.optString("state").toUpperCase(Locale.ROOT);
            JSONObject entitlement = status.optJSONObject("entitlement");
            // The returned entitlement is written into paymentConfig, so the next product sheet
            // shows the updated membership.
            if (entitlement != null) {
                try {
                    paymentConfig.put("entitlement", entitlement);
                } catch (Exception ignored) {
                }
            }
            if (state.equals("PAID")) {
                NativePayments.forget(this, owner);
                model.refreshServices();
                if (!revealStatus && !visible) {
                    return;
                }
                boolean active = entitlement != null && entitlement.optBoolean("active");
                toast(active
                        ? "服务端已确认付款，会员权益已同步。"
                        : "订单已付款，当前会员权益已到期或尚待核验，请查看状态。");
            } else if (state.equals("REVOKED")) {
                NativePayments.forget(this, owner);
                model.refreshServices();
                if (!revealStatus) {
                    return;
                }
                toast("订单已撤销，会员状态以服务端当前权益为准。");
            } else if (state.equals("REFUND_REVIEW")) {
                model.refreshServices();
                if (!revealStatus) {
                    return;
                }
                toast("订单退款状态待核对，请通过帮助与反馈或客服邮箱联系。");
            } else if (revealStatus) {
                toast("订单尚待服务端确认，未按客户端结果开通会员。");
            }
        });
    }

    /**
     * Three entry buttons; labels and actions are parallel arrays.
     */
    private void settings() {
        LinearLayout panel = sheet("应用设置");
        String[] labels = {"使用设置", "协议与备案", "账号服务"};
        Runnable[] actions = {this::usageSettings, this::documentSettings, this::accountSettings};
        for (int index = 0; index < labels.length; index++) {
            panel.addView(button(labels[index], false, actions[index]), fill(dp(48)));
            gap(panel, 9);
        }
    }

    /**
     * Notification info, pending playback claims, blocked categories, blocked publishers and the
     * update check, each opening its own sheet.
     */
    private void usageSettings() {
        LinearLayout panel = sheet("使用设置");
        panel.addView(button("消息通知", false, () -> reading("消息通知",
                "当前原生消息推送尚未启用，暂时无法开启。后台朗读的媒体通知仅用于正在播放的控制。")),
                fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("上次播放意外中断", false, this::pendingPlayback),
                fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("屏蔽的问题分类", false, () -> blockedCategories(0)), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("已屏蔽的发布者", false, () -> blockedAuthors(0)), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("检查更新", false, this::checkUpdate), fill(dp(48)));
    }

    private void documentSettings() {
        LinearLayout panel = sheet("协议与备案");
        panel.addView(button("用户注册协议", false, () -> policy("terms")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("隐私政策", false, () -> policy("privacy")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("声音授权说明", false, () -> policy("voice-authorization")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("ICP备案 闽ICP备2026021481号-1", false,
                () -> openExternal("https://beian.miit.gov.cn/")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(text("APP备案资料正在准备，正式上架前须完成。", 12, MUTED));
    }

    /**
     * Both labels of the first button call passwordSettings, which handles accounts that
     * reviewAccount() marks on its own.
     */
    private void accountSettings() {
        LinearLayout panel = sheet("账号服务");
        panel.addView(button(reviewAccount() ? "账号登录帮助" : "设置或重设登录密码",
                false, this::passwordSettings), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("帮助与反馈", false, this::feedback), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("我的反馈", false, this::feedbackHistory), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("客服与隐私联系", false, () -> openExternal("mailto:service@mail.example")),
                fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("退出登录", false, this::logout), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("注销账号", false, this::deleteAccount), fill(dp(48)));
    }

    /**
     * Static screen: the store button is created disabled and does nothing.
     */
    private void checkUpdate() {
        LinearLayout panel = sheet("检查更新");
        panel.addView(text("当前版本 0.8.2（805）", 16, INK));
        gap(panel, 12);
        panel.addView(text("纯原生版本正在开发与验收，尚未上架。正式发布后可从应用商店更新；当前没有可用的商店更新链接。", 13, MUTED));
        gap(panel, 16);
        LeafButton store = button("前往应用商店", true, () -> {});
        store.setEnabled(false);
        panel.addView(store, fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("完成", false, this::closeDialog), fill(dp(48)));
    }

    /**
     * Only works when the current question has a category. The whole blocked set is sent back with
     * the new category added; the set ignores a category that is already there.
     */
    private void blockCategory() {
        JSONObject question = model.currentQuestion;
        String category = question == null ? "" : question.optString("category");
        if (category.isEmpty()) {
            return;
        }
        Set<String> blocked = AppModel.strings(AppModel.array(model.person(), "blockedCategories"));
        blocked.add(category);
        model.profile(ApiClient.json("blockedCategories", new JSONArray(blocked)),
                result(response -> toast("已屏蔽「" + category + "」，可在设置中恢复。")));
    }

    /**
     * Three categories per page, with pages = ceil(size / 3); for example, 7 categories make 3
     * pages, and page 2 shows only index 6. Restoring one saves the shortened list and reopens the
     * same page, which the next call clamps if it is now past the end.
     */
    private void blockedCategories(int requestedPage) {
        ArrayList<String> categories = new ArrayList<>(AppModel.strings(
                AppModel.array(model.person(), "blockedCategories")));
        LinearLayout panel = sheet("屏蔽的问题分类");
        if (categories.isEmpty()) {
            panel.addView(text("暂时没有屏蔽的分类。", 14, MUTED));
            return;
        }
        int pageSize = 3;
        int pages = (categories.size() + pageSize - 1) / pageSize;
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        for (int index = page * pageSize;
             index < Math.min(categories.size(), page * pageSize + pageSize);
             index++) {
            String category = categories.get(index);
            panel.addView(button("恢复 · " + category, false, () -> {
                categories.remove(category);
                model.profile(ApiClient.json("blockedCategories", new JSONArray(categories)),
                        result(response -> blockedCategories(page)));
            }), fill(dp(48)));
            gap(panel, 9);
        }
        dialogPaging(panel, page, pages, () -> blockedCategories(page - 1),
                () -> blockedCategories(page + 1));
    }

    /**
     * True while the activity is shown and not being torn down; async replies check it before
     * touching views.
     */
    private boolean liveUi() {
        return visible && !isFinishing() && !isDestroyed();
    }

    /**
     * Re-renders only when a community screen is showing, so it does not rebuild other screens.
     */
    private void refreshCommunityPage() {
        if (liveUi() && detail.startsWith("community:")) {
            render();
        }
    }

    /**
     * Makes a "list" request first. Only on success does showBlockedAuthors read
     * model.serverBlockedAuthors(). Replies are dropped once the UI is gone or another sheet has
     * opened.
     */
    private void blockedAuthors(int requestedPage) {
        LinearLayout panel = sheet("已屏蔽的发布者");
        Dialog opened = dialog;
        TextView loading = text("正在读取账号的屏蔽名单……", 13, MUTED);
        panel.addView(loading);
        model.communityRequest("list", ApiClient.json("scope", "latest"),
                new AppModel.Result() {
                    @Override
                    public void success(JSONObject response) {
                        if (!liveUi() || dialog != opened) {
                            return;
                        }
                        showBlockedAuthors(requestedPage);
                    }

                    @Override
                    public void failure(Exception exception) {
                        if (!liveUi() || dialog != opened) {
                            return;
                        }
                        loading.setText(String.format(Locale.CHINA,
                                "读取失败：%s", exception.getMessage()));
                        gap(panel, 10);
                        panel.addView(button("重新读取", false,
                                () -> blockedAuthors(requestedPage)), fill(dp(48)));
                    }
                });
    }

    /**
     * One publisher per page, with the page clamped to the list. The stamp stops an unblock if the
     * session has changed. After success, the list and any open community page are redrawn.
     */
    private void showBlockedAuthors(int requestedPage) {
        JSONArray authors = model.serverBlockedAuthors();
        LinearLayout panel = sheet("已屏蔽的发布者");
        Dialog opened = dialog;
        AppModel.Stamp stamp = model.stamp();
        if (authors.length() == 0) {
            panel.addView(text("暂无屏蔽的发布者。名单保存在账号中，可在其他设备同步使用。",
                    13, MUTED));
            return;
        }
        int page = Math.max(0, Math.min(requestedPage, authors.length() - 1));
        JSONObject author = authors.optJSONObject(page);
        if (author == null) {
            return;
        }
        panel.addView(text(author.optString("name", "问福用户"), 18, INK));
        gap(panel, 8);
        panel.addView(text("解除后，其他设备也可重新看到该发布者的公开提问。",
                13, MUTED));
        gap(panel, 12);
        LeafButton unblock = button("解除屏蔽", false, () -> {});
        panel.addView(unblock, fill(dp(48)));
        unblock.setOnClickListener(view -> {
            if (!model.matches(stamp) || !unblock.isEnabled()) {
                return;
            }
            unblock.setEnabled(false);
            model.communityRequest("block", ApiClient.json(
                            "authorId", author.optString("id"),
                            "enabled", false),
                    new AppModel.Result() {
                        @Override
                        public void success(JSONObject response) {
                            if (!liveUi()) {
                                return;
                            }
                            if (dialog == opened) {
                                showBlockedAuthors(page);
                            }
                            refreshCommunityPage();
                            toast("已解除账号屏蔽。");
                        }

                        @Override
                        public void failure(Exception exception) {
                            unblock.setEnabled(true);
                            if (liveUi()) {
                                toast(exception.getMessage());
                            }
                        }
                    });
        });
        dialogPaging(panel, page, authors.length(),
                () -> showBlockedAuthors(page - 1), () -> showBlockedAuthors(page + 1));
    }

    /**
     * Callers pass pages of 1 or more, so the indicator reads from "1 / 1" up, and both buttons
     * are disabled on a single page.
     */
    private void dialogPaging(LinearLayout panel, int page, int pages,
                              Runnable previous, Runnable next) {
        gap(panel, 12);
        LinearLayout paging = row();
        LeafButton back = button("上一页", false, previous);
        LeafButton forward = button("下一页", false, next);
        back.setEnabled(page > 0);
        forward.setEnabled(page + 1 < pages);
        paging.addView(back, weight(1, dp(48)));
        TextView indicator = text((page + 1) + " / " + pages, 12, MUTED);
        indicator.setGravity(Gravity.CENTER);
        paging.addView(indicator, weight(0.6F, dp(48)));
        paging.addView(forward, weight(1, dp(48)));
        panel.addView(paging);
    }

    /**
     * Loads interrupted playback claims into model.pendingClaims. An empty list shows an
     * explanation; otherwise the first claim opens.
     */
    private void pendingPlayback() {
        request("/api/account/claims/pending", null, response -> {
            model.pendingClaims = AppModel.array(response, "items");
            if (model.pendingClaims.length() == 0) {
                reading("上次播放意外中断", "没有需要确认的播放。刚发生的中断可能仍在有效租约内，请稍后再查看，不能擅自假定未播放。");
            } else showPending(0);
        });
    }

    /**
     * An index past the list returns without opening a sheet.
     */
    private void showPending(int index) {
        JSONObject claim=model.pendingClaims.optJSONObject(index); if(claim==null)return;
        LinearLayout l=sheet("上次播放意外中断");JSONObject question=model.question(claim.optString("questionId"));
        TextView text=text(question==null?"上次收听的问题":question.optString("text"),14,INK);text.setMaxHeight(dp(compact()?120:220));
        ScrollView scroll=new ScrollView(this);scroll.addView(text);l.addView(scroll,fill(dp(compact()?120:220)));
        gap(l,9);l.addView(text("请按实际听到的情况确认，不能仅按网络结果判断。",12,MUTED));gap(l,12);
        LinearLayout actions=row();actions.addView(button("已听过",true,()->resolvePending(claim,true)),weight(1,dp(48)));
        hgap(actions,8);actions.addView(button("确认没播放",false,()->resolvePending(claim,false)),weight(1,dp(48)));l.addView(actions);
        gap(l,8);l.addView(button("稍后确认",false,this::closeDialog),fill(dp(48)));dialogPaging(l,index,model.pendingClaims.length(),()->showPending(index-1),()->showPending(index+1));
    }

    /**
     * "Played" reports the question as played. "Not played" first unarms the claim, then releases
     * it only after the unarm succeeds. Both paths then remove the local ClaimLedger entry on the
     * network executor, sync, and reload the list.
     */
    private void resolvePending(JSONObject claim,boolean played){
        String id=claim.optString("claimId");JSONObject body;Consumer<JSONObject> next;String path;
        if(played){body=ApiClient.json("questionId",claim.optString("questionId"),"claimId",id);path="/api/account/played";next=r->{model.network.execute(()->new ClaimLedger(this).remove(model.owner(),id));model.sync();pendingPlayback();};}
        else{body=ApiClient.json("claimId",id,"reason","confirmed-not-played");path="/api/account/claim/unarm";next=r->request("/api/account/claim/release",ApiClient.json("claimId",id),ignored->{model.network.execute(()->new ClaimLedger(this).remove(model.owner(),id));model.sync();pendingPlayback();});}
        request(path,body,next);
    }

    private void feedback() {
        feedbackWith("");
    }

    private void feedbackWith(String draft) {
        LinearLayout l=sheet(draft.isEmpty()?"帮助与反馈":"举报提问");
        l.addView(text("无需填写密码或验证码。回复可在「我的反馈」查看。",12,MUTED));gap(l,9);
        Spinner topic=new Spinner(this);topic.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"使用问题","改进建议","个人信息与隐私"}));l.addView(topic,fill(dp(48)));
        EditText input=field("反馈内容，1–500字",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,500);input.setSingleLine(false);input.setText(draft);l.addView(input,fill(dp(compact()?100:150)));gap(l,12);
        // Single-element arrays let the click handler keep its state between taps.
        String[] requestId={UUID.randomUUID().toString()};String[] submitted={""};
        LeafButton submit=button("提交反馈",true,()->{});l.addView(submit,fill(dp(48)));
        submit.setOnClickListener(v->{String value=input.getText().toString().trim();if(value.isEmpty()){toast("请填写反馈内容。");return;}
            // A new requestId is made only when the topic or text changes. Resubmitting the same
            // feedback after a failure reuses the id. For example, "1:text" gets a new id; after a
            // failure, sending "1:text" again reuses it.
            String signature=topic.getSelectedItemPosition()+":"+value;if(!signature.equals(submitted[0])){submitted[0]=signature;requestId[0]=UUID.randomUUID().toString();}
            // topics lines up with the spinner's three entries by position.
            submit.setEnabled(false);String[] topics={"problem","suggestion","privacy"};
            model.request("/api/account/feedback",ApiClient.json("topic",topics[topic.getSelectedItemPosition()],"message",value,"requestId",requestId[0]),true,new AppModel.Result(){
                @Override public void success(JSONObject response){input.setEnabled(false);submit.setText("已提交，可查看我的反馈");toast("反馈已提交。");}
                @Override public void failure(Exception error){submit.setEnabled(true);toast(error.getMessage());}
            });
        });gap(l,8);l.addView(button("我的反馈",false,this::feedbackHistory),fill(dp(48)));
    }

    /**
     * Joins every feedback item, with its reply if any, into one text shown in paged reading
     * sheets.
     */
    private void feedbackHistory(){
        request("/api/account/feedback",null,response->{JSONArray items=AppModel.array(response,"items");StringBuilder t=new StringBuilder();
            for(int i=0;i<items.length();i++){JSONObject f=items.optJSONObject(i);if(f!=null){t.append("我的反馈 · ").append(f.optString("status").equals("replied")?"已回复":"等待回复").append("\n").append(f.optString("message")).append("\n\n");if(!f.optString("reply").isEmpty())t.append("问福回复\n").append(f.optString("reply")).append("\n\n");}}
            reading("我的反馈",t.length()==0?"暂无反馈，可通过帮助与反馈联系我们。":t.toString());
        });
    }

    /**
     * Confirm is enabled only when the risk box is ticked and the trimmed text is exactly the
     * required phrase. The four-character limit matches that phrase. Only a reply with deleted
     * true drops the sample, closes the sheet and logs out with true.
     */
    private void deleteAccount() {
        LinearLayout l=sheet("注销账号");l.addView(text("注销会删除资料、记录、收藏、发布及家庭绑定，家人不能再使用你的音色，无法撤回。为防反复领取试听，号码摘要与已用次数最多保留90天。",13,INK));gap(l,12);
        EditText confirm=field("请输入「注销账号」",InputType.TYPE_CLASS_TEXT,4);l.addView(confirm,fill(dp(48)));CheckBox risk=new CheckBox(this);risk.setText("我已了解注销影响");risk.setTextSize(13);l.addView(risk);gap(l,8);
        LeafButton button=button("确认注销",true,()->{});button.setEnabled(false);l.addView(button,fill(dp(48)));
        Runnable sync=()->button.setEnabled(risk.isChecked()&&confirm.getText().toString().trim().equals("注销账号"));
        confirm.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){sync.run();}public void afterTextChanged(Editable s){}});risk.setOnCheckedChangeListener((b,v)->sync.run());
        button.setOnClickListener(v->{button.setEnabled(false);model.request("/api/account/delete",ApiClient.json("confirm",true,"confirmation","注销账号"),true,new AppModel.Result(){@Override public void success(JSONObject response){
                if(response.optBoolean("deleted")){cancelCapture(true);closeDialog();model.logout(true);toast("账号已注销。");}else{button.setEnabled(true);toast("注销尚未确认，请重试。");}
            }@Override public void failure(Exception error){button.setEnabled(true);toast(error.getMessage());}});});
    }

    /**
     * Each browsing entry closes the menu first, then sets detail to a community scope, so
     * render() shows that list.
     */
    private void communityMenu() {
        LinearLayout l = sheet("发布 AI 提问");
        l.addView(button("分享一句好奇", true, this::publish), fill(dp(48))); gap(l, 9);
        l.addView(button("我的发布", false, () -> { closeDialog(); detail = "community:mine"; render(); }), fill(dp(48))); gap(l, 9);
        l.addView(button("提问广场 · 最新", false, () -> { closeDialog(); detail = "community:latest"; render(); }), fill(dp(48))); gap(l, 9);
        l.addView(button("提问广场 · 热门", false, () -> { closeDialog(); detail = "community:popular"; render(); }), fill(dp(48)));
    }

    /**
     * The stamp stops submission if the session changed after the sheet opened.
     * CommunityRequests.textLength requires 4 to 60 characters. Success opens "my posts" only if
     * this sheet is still the one shown.
     */
    private void publish() {
        LinearLayout l = sheet("分享一句 AI 提问");
        Dialog current = dialog;
        AppModel.Stamp requestStamp = model.stamp();
        l.addView(text("提问提交后需审核，审核通过才会显示在提问广场。请勿发布他人隐私或冒犯内容。", 12, MUTED));
        gap(l, 10);
        EditText input = field("请输入4–60字的提问", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 60);
        input.setSingleLine(false);
        l.addView(input, fill(dp(compact() ? 110 : 180)));
        gap(l, 12);
        LeafButton submit = button("提交审核", true, () -> {});
        l.addView(submit, fill(dp(48)));
        submit.setOnClickListener(view -> {
            if (!model.matches(requestStamp) || !submit.isEnabled()) return;
            String value = input.getText().toString().trim();
            if (!CommunityRequests.textLength(value, 4, 60)) { toast("请填写4到60字的提问。"); return; }
            submit.setEnabled(false); submit.setText("正在提交……");
            model.communityRequest("publish", ApiClient.json("text", value), new AppModel.Result() {
                @Override public void success(JSONObject response) {
                    if (!liveUi()) return;
                    if (dialog == current) { closeDialog(); detail = "community:mine"; render(); }
                    toast("提问已提交，等待审核。可在我的发布查看状态。");
                }
                @Override public void failure(Exception error) {
                    submit.setEnabled(true); submit.setText("提交审核");
                    if (liveUi()) toast(error.getMessage());
                }
            });
        });
    }

    /**
     * Shows a loading line, then fills the list from the reply. firstBody anchors the reply: it is
     * applied only while that same body is displayed and detail still names this scope. A failure
     * offers a re-render, which starts the request again.
     */
    private void renderCommunity(String scope) {
        heading("分享一句好奇", scope.equals("mine") ? "我的发布" : "提问广场", () -> { detail = ""; render(); }, "返回");
        if (scope.equals("mine")) { body.addView(text("新提问默认待审核，审核通过后才会公开。", 12, MUTED)); gap(body, 8); }
        TextView loading = text("正在读取……", 13, MUTED); body.addView(loading);
        LinearLayout firstBody = body;
        AppModel.Stamp pageActor = model.stamp();
        model.communityRequest("list", ApiClient.json("scope", scope), new AppModel.Result() {
            @Override public void success(JSONObject response) {
                if (!liveUi()) return;
                if (body != firstBody || !detail.equals("community:" + scope)) return;
                body.removeView(loading);
                ScrollView scroll = new ScrollView(MainActivity.this);
                LinearLayout content = column(); scroll.addView(content);
                firstBody.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                JSONArray items = AppModel.array(response, "items"); int count = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i); if (item == null) continue; count++;
                    LinearLayout card = column();
                    card.setPadding(dp(12), dp(12), dp(12), dp(12));
                    card.setBackground(leaf(PALE, 20, 7));
                    card.addView(text(item.optString("text"), 16, INK));
                    gap(card, 7);
                    card.addView(text(item.optString("authorName", "问福用户") + " · " + CommunityRequests.statusLabel(item.optString("status")), 11, MUTED));
                    String reason = item.optString("moderationReason");
                    if (!reason.isEmpty()) { gap(card, 7); card.addView(text("处理说明：" + reason, 13, MUTED)); }
                    gap(card, 8);
                    LinearLayout actions = row();
                    LeafButton like = button(String.valueOf(item.optInt("likes")), false, () -> {});
                    LeafButton favorite = button(String.valueOf(item.optInt("favorites")), false, () -> {});
                    like.icon("heart", false, 21); favorite.icon("star", false, 21);
                    like.setSelected(item.optBoolean("liked")); favorite.setSelected(item.optBoolean("favorited"));
                    like.setContentDescription("点赞提问"); favorite.setContentDescription("收藏提问");
                    // Like, favorite and report are allowed only for statuses that
                    // CommunityRequests.canReact accepts.
                    boolean canInteract = CommunityRequests.canReact(item.optString("status"));
                    like.setEnabled(canInteract); favorite.setEnabled(canInteract);
                    like.setOnClickListener(ignored -> { if (model.matches(pageActor)) reactCommunity(item, "like", like, firstBody); });
                    favorite.setOnClickListener(ignored -> { if (model.matches(pageActor)) reactCommunity(item, "favorite", favorite, firstBody); });
                    actions.addView(like, weight(1, dp(48))); hgap(actions, 5);
                    actions.addView(favorite, weight(1, dp(48))); hgap(actions, 5);
                    actions.addView(button("更多", false, () -> { if (model.matches(pageActor)) communitySafety(item, scope); }), weight(0.8f, dp(48)));
                    card.addView(actions); content.addView(card); gap(content, 12);
                }
                if (count == 0) content.addView(text(scope.equals("mine") ? "暂无发布。新提问提交后可在这里查看审核结果。" : "暂时没有公开提问。", 14, MUTED));
            }
            @Override public void failure(Exception error) {
                if (!liveUi()) return;
                if (body != firstBody || !detail.equals("community:" + scope)) return;
                loading.setText("社区读取失败：" + error.getMessage());
                gap(firstBody, 10); firstBody.addView(button("重新读取", false, MainActivity.this::render), fill(dp(48)));
            }
        });
    }

  /**
   * The requested state is the opposite of the item's current flag. The button is locked during
   * the request. The server's flag and count are written back into the item JSON, so the next tap
   * starts from the confirmed state.
   */
  private void reactCommunity(JSONObject item,String kind,LeafButton button,LinearLayout anchor){
    if(!button.isEnabled()||!CommunityRequests.canReact(item.optString("status")))return;
    final String flag=kind.equals("like")?"liked":"favorited";boolean active=!item.optBoolean(flag);
    button.setEnabled(false);
    model.communityRequest("react",ApiClient.json("questionId",item.optString("id"),"kind",kind,"enabled",active),new AppModel.Result(){
      public void success(JSONObject response){
        if(!liveUi()||body!=anchor)return;
        try{item.put(flag,response.optBoolean(flag));item.put(kind.equals("like")?"likes":"favorites",response.optInt(kind.equals("like")?"likes":"favorites"));}catch(JSONException ignored){}
        button.setText(String.valueOf(response.optInt(kind.equals("like")?"likes":"favorites")));
        button.setSelected(response.optBoolean(flag));button.setEnabled(true);
      }
      public void failure(Exception error){
        button.setEnabled(CommunityRequests.canReact(item.optString("status")));
        if(liveUi()&&body==anchor)toast(error.getMessage());
      }});
  }

  /**
   * CommunityRequests.textLength requires a reason of 4 to 500 characters. After success the
   * reason field and button are locked as submitted.
   */
  private void reportCommunity(JSONObject item,AppModel.Stamp stamp){
    LinearLayout sheet=sheet("举报此提问");Dialog opened=dialog;
    sheet.addView(text(item.optString("text"),14,INK));gap(sheet,9);
    sheet.addView(text("请说明4到500字的举报理由，管理员会核查内容。",12,MUTED));gap(sheet,8);
    EditText reason=field("请输入举报理由",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,500);
    reason.setSingleLine(false);sheet.addView(reason,fill(dp(compact()?100:150)));gap(sheet,12);
    LeafButton submit=button("提交举报",true,()->{});sheet.addView(submit,fill(dp(48)));
    submit.setOnClickListener(ignored->{
      if(!model.matches(stamp)||!submit.isEnabled())return;
      final String value=reason.getText().toString().trim();
      if(!CommunityRequests.textLength(value,4,500)){toast("请填写4到500字的举报理由。");return;}
      submit.setEnabled(false);submit.setText("正在提交……");
      model.communityRequest("report",ApiClient.json("questionId",item.optString("id"),"reason",value),new AppModel.Result(){
        public void success(JSONObject response){
          if(!liveUi()||dialog!=opened)return;
          reason.setEnabled(false);submit.setText("已提交，等待核查");toast("举报已受理，管理员将核查内容。");
        }
        public void failure(Exception error){
          submit.setEnabled(true);submit.setText("提交举报");
          if(liveUi()&&dialog==opened)toast(error.getMessage());
        }});
    });
  }

  /**
   * own compares the item's authorId with the stamp's owner. Own posts can be deleted after
   * confirmation; other authors can be blocked. Both re-render any open community page on success.
   */
  private void communitySafety(JSONObject item,String page){
    LinearLayout sheet=sheet("提问操作");Dialog opened=dialog;
    AppModel.Stamp stamp=model.stamp();boolean own=item.optString("authorId").equals(stamp.owner);
    if(CommunityRequests.canReact(item.optString("status")))sheet.addView(button("举报此提问",false,()->reportCommunity(item,stamp)),fill(dp(48)));
    else sheet.addView(text(CommunityRequests.statusLabel(item.optString("status"))+"的提问暂不支持公开互动。",13,MUTED));
    gap(sheet,9);
    if(own){
      LeafButton delete=button("删除此提问",false,()->{});sheet.addView(delete,fill(dp(48)));
      delete.setOnClickListener(ignored->{
        if(!delete.isEnabled())return;
        new AlertDialog.Builder(this).setTitle("删除这条提问？").setMessage("删除后无法恢复，相关点赞、收藏和举报记录也会移除。")
          .setNegativeButton("取消",null).setPositiveButton("删除",(panel,option)->{
            if(!model.matches(stamp)||!delete.isEnabled())return;delete.setEnabled(false);
            model.communityRequest("delete",ApiClient.json("questionId",item.optString("id")),new AppModel.Result(){
              public void success(JSONObject response){
                if(!liveUi())return;if(dialog==opened)closeDialog();refreshCommunityPage();toast("提问已删除。");
              }
              public void failure(Exception error){delete.setEnabled(true);if(liveUi())toast(error.getMessage());}});
          }).show();
      });
    } else {
      LeafButton block=button("屏蔽此发布者",false,()->{});sheet.addView(block,fill(dp(48)));
      block.setOnClickListener(ignored->{
        if(!model.matches(stamp)||!block.isEnabled())return;block.setEnabled(false);
        model.communityRequest("block",ApiClient.json("authorId",item.optString("authorId"),"enabled",true),new AppModel.Result(){
          public void success(JSONObject response){
            if(!liveUi())return;if(dialog==opened)closeDialog();refreshCommunityPage();toast("已屏蔽该发布者，账号在其他设备也会同步。");
          }
          public void failure(Exception error){block.setEnabled(true);if(liveUi())toast(error.getMessage());}});
      });
      gap(sheet,9);sheet.addView(text("屏蔽名单保存在账号中，可在应用设置中解除。",12,MUTED));
    }
  }

  /**
   * Stops playback and asks for fresh service data, then opens the picker on all genders, page 0.
   */
  private void voicePicker(){PlaybackService.stopActive();model.refreshServices();showVoices("all",0);}
  /**
   * Family voices appear only under "all"; public voices are filtered by gender. The personal
   * button records a voice first if none is ready. voiceDialog is set at the end because sheet()
   * cleared it through closeDialog.
   */
  private void showVoices(String gender,int page) {
    LinearLayout sheet = sheet("更换声音");
    LinearLayout genders = row();
    String[] g={"all","female","male"},l={"全部","女声","男声"};
    for(int i=0;i<g.length;i++){String current=g[i];genders.addView(button(l[i],current.equals(gender),()->showVoices(current,0)),weight(1,dp(48)));if(i<2)hgap(genders,6);} sheet.addView(genders);
    gap(sheet,9);boolean available=model.speech.optBoolean("available",false);JSONArray voices=AppModel.array(model.speech,"voices");boolean publicOk=available&&voices.length()>0;
    LinearLayout top=row();top.addView(button(model.voice.optBoolean("voiceReady")?"我的音色":"录制我的音色",model.preferred().equals("personal"),()->{
      if(!model.voice.optBoolean("voiceReady")){closeDialog();navigate("voice");return;} selectVoice("personal");
    }),weight(1,dp(48)));if(publicOk){hgap(top,8);top.addView(button("随机声音",model.preferred().equals("random"),()->selectVoice("random")),weight(1,dp(48)));} sheet.addView(top);gap(sheet,9);
    ArrayList<JSONObject> rows=new ArrayList<>();JSONArray family=AppModel.array(model.family,"asMember");
    // Each ready family voice becomes a row with the id "family:<ownerId>"; selectVoice passes
    // that id on to the profile update.
    if(gender.equals("all"))for(int i=0;i<family.length();i++){JSONObject item=family.optJSONObject(i);if(item==null||!item.optBoolean("voiceReady"))continue;rows.add(ApiClient.json("id","family:"+item.optString("ownerId"),"displayName",item.optString("senderName","")+" · "+item.optString("nickname","家人"),"description","已授权家人音色"));}
    if(publicOk)for(int i=0;i<voices.length();i++){JSONObject item=voices.optJSONObject(i);if(item!=null&&!item.optString("id").isEmpty()&&(gender.equals("all")||gender.equals(item.optString("gender"))))rows.add(item);} else sheet.addView(text("公共语音服务暂不可用，请稍后重试。",13,MUTED));
    // One voice card per page on compact screens, two otherwise.
    int per=compact()?1:2,pages=Math.max(1,(rows.size()+per-1)/per),current=Math.max(0,Math.min(page,pages-1));int start=current*per;
    for(int i=start;i<Math.min(rows.size(),start+per);i++){JSONObject item=rows.get(i);String id=item.optString("id");boolean isFamily=id.startsWith("family:");LinearLayout card=column();card.addView(text(isFamily?item.optString("displayName",item.optString("name")):AppModel.publicVoiceName(item),17,INK));gap(card,4);card.addView(text(isFamily?item.optString("description"):"公共音色",11,MUTED));gap(card,6);LinearLayout actions=row();actions.addView(button(model.preferred().equals(id)?"已选":"选择",model.preferred().equals(id),()->selectVoice(id)),weight(1,dp(48)));card.addView(actions);sheet.addView(card);gap(sheet,9);}
    if(rows.isEmpty())sheet.addView(text("暂无可用音色，请检查服务连接。",13,MUTED));
    dialogPaging(sheet,current,pages,()->showVoices(gender,current-1),()->showVoices(gender,current+1));
    voiceDialog=true;voiceGender=gender;voicePage=current;
  }
  /**
   * The personal and family voices skip the public-service check. After saving, currentQuestion is
   * cleared, so home shows the placeholder until a question loads with the new voice.
   */
  private void selectVoice(String id) {
    if (!id.equals("personal") && !id.startsWith("family:") && !model.speech.optBoolean("available", false)) {
      toast("公共语音服务暂不可用，请稍后重试。");
      return;
    }
    PlaybackService.invalidate(); model.profile(ApiClient.json("preferredVoice", id), result(item -> { closeDialog(); model.currentQuestion = null; refreshHome(); toast("已使用 " + model.selectedName()); }));
  }

  /**
   * When no app can open the address, the same link is shown as text in a reading sheet.
   */
  private void openExternal(String address) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))); }
    catch (Exception ignored) { reading("联系与链接", address.startsWith("mailto:") ? "客服与隐私邮箱：support@service.example" : "请在可用浏览器中打开：" + address); }
  }
  /**
   * After confirmation it stops capture and drops the sample, closes sheets and resets to the home
   * tab before logging out with false.
   */
  private void logout() {
    new AlertDialog.Builder(this).setTitle("退出登录？").setMessage("将停止播放与录音，清除本次会话的录音及音频缓存。")
      .setNegativeButton("取消", null).setPositiveButton("退出", (item, option) -> {
        cancelCapture(true); enrolling = false; closeDialog(); page = "home"; detail = ""; shownInvitations.clear(); model.logout(false);
      }).show();
  }
  /**
   * Ignored while hidden or without consent. "session" rebuilds everything and recovers playback.
   * Owner-less or incomplete-profile states re-render only on "profile". Other reasons refresh
   * just the visible screen, and "services" also redraws an open voice picker at its saved
   * position.
   */
  @Override public void changed(String reason) {
    if (!visible || !model.hasConsent()) return;
    main.post(this::showInvitation);
    if (reason.equals("payment-return")) { refreshOrder(true); return; }
    if (reason.equals("error") || reason.equals("membership")) { String message = model.error; model.error = ""; toast(message); if (reason.equals("membership")) membership(); return; }
    if (reason.equals("session")) {
      // When the owner changes, capture, enrollment and any sheet from the previous account are
      // dropped.
      if (!sessionOwner.equals(model.owner())) { cancelCapture(true); enrolling = false; closeDialog(); sessionOwner = model.owner(); }
      render(); if (!model.owner().isEmpty()) { PlaybackService.recover(model); showRequestedPasswordSetup(); }
      return;
    }
    if (model.owner().isEmpty() || !model.profileComplete()) { if (reason.equals("profile")) render(); return; }
    if (reason.equals("playback") || reason.equals("records") || reason.equals("account") || reason.equals("profile")) {
      if (page.equals("home") && detail.isEmpty()) refreshHome(); else if (page.equals("mine") && !reason.equals("playback")) render();
    }
    if (reason.equals("services")) {
      if (voiceDialog && dialog != null) showVoices(voiceGender, voicePage);
      if (page.equals("voice") && detail.isEmpty()) refreshVoice();
      if (page.equals("home")) refreshHome();
    }
    if (reason.equals("family")) { if (page.equals("family")) render(); else if (page.equals("home")) refreshHome(); showInvitation(); }
    if (reason.equals("assets") || reason.equals("questions")) {
      if (page.equals("mine") && !detail.isEmpty()) render(); else refreshHome();
    }
  }
  /**
   * Rebuilds the screen, because changes were ignored while hidden. With consent it also refreshes
   * content, restarts frames, starts a capture that was granted while hidden, restores a saved
   * session, and checks any pending order quietly.
   */
  @Override public void onResume() {
    super.onResume(); visible = true; render();
    if (model.hasConsent()) {
      model.refreshMotion(); model.refreshQuestions(); startFrames();
      if (permissionReady && dialog != null && recordEpoch == model.authEpoch) { permissionReady = false; startCapture(); }
      if (model.owner().isEmpty() && model.restorePending() && !model.restoring) model.restore();
      if (!model.owner().isEmpty()) { model.sync(); PlaybackService.recover(model); refreshOrder(false); }
    }
  }
  /**
   * Posts showInvitation when focus returns; the null check covers a call before onCreate has set
   * model.
   */
  @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused && model != null) main.post(this::showInvitation); }
  /**
   * Pauses the login video and stops the frame loop; framesActive is cleared, so startFrames can
   * restart the loop on resume.
   */
  @Override public void onPause() {
    if (loginBackground != null) loginBackground.pauseVideo();
    visible = false; framesActive = false; Choreographer.getInstance().removeFrameCallback(frame); NativeDiagnostics.resetFrames();
    super.onPause();
  }
  /**
   * A capture running when the activity stops is cancelled and its sheet closed, but any kept
   * recording stays.
   */
  @Override public void onStop() {
    if (recorder != null) { cancelCapture(false); closeDialog(); toast("录音因切换应用或锁屏停止，请重新录制。已完成录音仍保留。"); }
    super.onStop();
  }
  /**
   * Releases the video, drops capture and the sample, stops listening, and removes every queued
   * main-thread task, so no posted callback runs after destruction.
   */
  @Override public void onDestroy() {
    if (loginBackground != null) { loginBackground.releaseVideo(); loginBackground = null; }
    cancelCapture(true); model.unlisten(this); closeDialog(); Choreographer.getInstance().removeFrameCallback(frame);
    main.removeCallbacksAndMessages(null); super.onDestroy();
  }
  /**
   * Back closes a sheet first, then leaves a detail screen, then returns to the home tab, and
   * finally finishes the activity.
   */
  private void handleBack() {
    if (dialog != null) closeDialog(); else if (!detail.isEmpty()) { detail = ""; render(); }
    else if (!page.equals("home")) navigate("home"); else finish();
  }
  /**
   * The back key is handled here; where the manifest opts in to back callbacks, the system routes it
   * to the callback instead.
   */
  @Override public boolean onKeyUp(int code, KeyEvent event) { if (code == KeyEvent.KEYCODE_BACK) { handleBack(); return true; } return super.onKeyUp(code, event); }
}
