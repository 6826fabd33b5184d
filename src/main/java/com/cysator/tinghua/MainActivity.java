package com.cysator.tinghua;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
    private static final int PAPER = Color.rgb(244, 242, 233);
    private static final int INK = Color.rgb(35, 62, 51);
    private static final int MUTED = Color.rgb(117, 130, 115);
    private static final int GREEN = Color.rgb(69, 107, 66);
    private static final int PALE = Color.rgb(250, 251, 241);
    private AppModel model; private String page = "home", detail = "";
    private LinearLayout root, body, nav;
    private LoginBackground loginBackground;
    private EditText phoneInput, codeInput, passwordInput;
    private CheckBox loginConsent;
    private LeafButton codeButton;
    private LeafButton passwordModeButton, otpModeButton, loginRetryButton;
    private TextView loginStatus;
    private String phoneDraft = "", codeDraft = "";
    private boolean consentDraft = false;
    private boolean codeBusy;
    private boolean passwordMode;
    private boolean passwordAvailable;
    private boolean reviewPasswordAvailable;
    private boolean resetPasswordAfterOtp;
    private String loginError = "", sessionOwner = "";
    private String challenge = "", challengePhone = "";
    private String codeRequestId = "", codeRequestPhone = "";
    private long cooldownUntil; private final Handler main = new Handler(Looper.getMainLooper());
    private Dialog dialog; private boolean loginBusy, paymentBusy;
    private int familyGroup; private long authStatusRevision;
    private int productPage;
    private JSONObject paymentConfig = new JSONObject();
    private TextView question, status, voiceStatus;
    private LeafButton like, favorite, selectedVoice, start, previous, next;
    private LeafButton audition, generate;
    private int voicePage;
    private String voiceGender = "all";
    private CheckBox voiceConsent;
    private String sampleOwner = "", sampleScript = "", sampleTarget = "", recordTarget = "neutral";
    private boolean permissionPending;
    private boolean permissionReady;
    private boolean promptSetupPending;
    private boolean enrolling;
    private PcmRecorder recorder;
    private byte[] completedRecording;
    private long recordEpoch, recordTicket;
    private TextView recordMessage, recordScript, recordTimer;
    private ProgressBar recordProgress;
    private LeafButton recordStart;
    private final Set<String> shownInvitations = new HashSet<>();
    private String invitationOwner = "";
    private long invitationEpoch = -1L;
    private boolean voiceDialog, invitationBusy;
    private LeafButton invitationAcceptButton;
    /**
     * The framesActive flag keeps this to a single callback chain, so repeated calls never report
     * a frame twice.
     */
    private void startFrames() {
        if (visible && model.hasConsent() && !framesActive) {
            framesActive = true; Choreographer.getInstance().postFrameCallback(frame);
        }
    }
    /**
     * The callback re-posts itself each frame only while the activity is visible, consent is given
     * and it is not finishing. Otherwise it clears framesActive, which lets startFrames begin a
     * fresh chain later.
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
        model = TinghuaApp.model(); model.listen(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        buildRoot();
        // On API 33+ back is routed through the back-invoked dispatcher at default priority 0.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::handleBack);
        render();
    }

    /**
     * This converts dp to whole pixels, e.g. 16dp at density 2.75 gives 44px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    // Screens shorter than 680dp use the compact layout
    private boolean compact() { return getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density < 680f; }

    private void buildRoot() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(PAPER); root.setClipChildren(false);
        setContentView(root);
        // On API 30+ the window draws edge to edge. The root pads itself by the system bar and
        // cutout insets and returns them so children still receive them. Older versions rely on
        // fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            root.requestApplyInsets();
            return;
        }
        root.setFitsSystemWindows(true);
    }

    private TextView text(String s, float size, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setIncludeFontPadding(false); t.setLineSpacing(dp(3), 1f); return t; }
    private TextView title(String s, float size) { TextView t = text(s, size, INK); t.setTypeface(Typeface.create("serif", Typeface.NORMAL)); return t; }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * A width of -1 matches the parent. weight() uses a width of 0 so the weight alone splits the
     * row.
     */
    private LinearLayout.LayoutParams fill(int h) { return new LinearLayout.LayoutParams(-1, h); }
    private LinearLayout.LayoutParams weight(float w, int h) { return new LinearLayout.LayoutParams(0, h, w); }
    private void gap(LinearLayout l, int h) { l.addView(new View(this), fill(dp(h))); }
    private void hgap(LinearLayout l, int w) { l.addView(new View(this), new LinearLayout.LayoutParams(dp(w), 1)); }

    private ImageView iconView(String name, int size) {
        ImageView v = new ImageView(this);
        v.setImageDrawable(new BotanicalIcon(name, Color.rgb(103, 135, 91)));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return v;
    }

    // Leaf shape: opposite corners share a radius
    private GradientDrawable leaf(int color, float big, float small) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setStroke(dp(1), Color.rgb(220, 226, 206));
        d.setCornerRadii(new float[]{dp(big), dp(big), dp(small), dp(small), dp(big), dp(big), dp(small), dp(small)});
        return d;
    }

    private LeafButton button(String label, boolean primary, Runnable action) {
        LeafButton b = new LeafButton(this, label, primary);
        // The enabled check repeats the guard here, so a disabled button never runs its action.
        b.setOnClickListener(v -> { if (b.isEnabled()) action.run(); });
        return b;
    }

    /**
     * LENGTH_LONG is used, and blank text shows nothing.
     */
    private void toast(String s) { if (s != null && !s.isEmpty()) Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Failures show the exception message. toast() skips null or empty messages, so some failures
     * stay silent.
     */
    private AppModel.Result result(Consumer<JSONObject> success) {
        return new AppModel.Result() {
            @Override public void failure(Exception e) { toast(e.getMessage()); }
            @Override public void success(JSONObject o) { success.accept(o); }
        };
    }

    private void request(String path, JSONObject payload, Consumer<JSONObject> success) { model.request(path, payload, true, result(success)); }

    /**
     * The field is cleared before dismiss(), so the dismiss listener finds dialog != d and leaves
     * state alone. Both close paths post showInvitation to recheck pending invitations.
     */
    private void closeDialog() {
        voiceDialog = false; invitationAcceptButton = null;
        Dialog d = dialog;
        if (d != null) { dialog = null; d.dismiss(); }
        main.post(this::showInvitation);
    }

    /**
     * The equality check stops the late dismiss of a replaced dialog from clearing the state of
     * the newer one that sheet opened.
     */
    private void dialogDismissed(Dialog d) {
        if (dialog == d) { dialog = null; voiceDialog = false; invitationAcceptButton = null; }
        main.post(this::showInvitation);
    }

    /**
     * Only one sheet exists at a time; any open dialog is closed first.
     */
    private LinearLayout sheet(String heading) {
        closeDialog();
        Dialog d = new Dialog(this); dialog = d;
        d.setOnDismissListener(di -> dialogDismissed(d));
        LinearLayout c = column(); c.setPadding(dp(18), dp(16), dp(18), dp(16)); c.setBackground(leaf(PALE, 28, 9));
        LinearLayout top = row(); top.addView(title(heading, 22), weight(1, -2));
        top.addView(button("关闭", false, this::closeDialog), new LinearLayout.LayoutParams(dp(64), dp(48)));
        c.addView(top); gap(c, 10);
        dialog.setContentView(c);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // The width leaves a 14dp margin on each side, and -2 wraps the content height.
            w.setLayout(getResources().getDisplayMetrics().widthPixels - dp(28), -2);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams a = w.getAttributes(); a.dimAmount = .28f; w.setAttributes(a);
        }
        dialog.show();
        // The layout is applied again after show() so the width holds once the window is attached.
        if (w != null) w.setLayout(getResources().getDisplayMetrics().widthPixels - dp(28), -2);
        return c;
    }

    /**
     * Login drafts are read from the old inputs before the views are dropped, because the rebuilt
     * login screen gets new EditTexts. The video is released before removeAllViews. The cleared
     * view references stop model callbacks from touching detached views. showInvitation is posted,
     * so it runs after the new tree is built.
     */
    private void render() { main.post(this::showInvitation); if (model.owner().isEmpty() && phoneInput != null) { phoneDraft = phoneInput.getText().toString(); if (codeInput != null) codeDraft = codeInput.getText().toString(); if (loginConsent != null) consentDraft = loginConsent.isChecked(); } if (loginBackground != null) { loginBackground.releaseVideo(); loginBackground = null; } root.removeAllViews(); question = null; like = null; favorite = null; selectedVoice = null; start = null; status = null; voiceStatus = null;
        if (!model.hasConsent()) { renderLogin(); return; }
        if (model.restoring) {
            LinearLayout c=column(); c.setGravity(Gravity.CENTER);
            c.addView(title("问福",38)); c.addView(text("正在恢复登录……",14,MUTED));
            root.addView(c,fill(-1)); return;
        }
        // With no owner, a pending restore offers a retry screen instead of the login form.
        if (model.owner().isEmpty()) { if (model.restorePending()) renderSessionRetry(); else renderLogin(); return; }
        if (!model.profileComplete()) { renderProfile(true); return; }
        body = column(); body.setPadding(dp(18),dp(compact()?10:16),dp(18),dp(10));
        root.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        renderTop();
        if (detail.isEmpty()) {
            if (page.equals("home")) renderHome(); else if (page.equals("voice")) renderVoice(); else if (page.equals("family")) renderFamily(); else renderMine();
        } else if (detail.equals("likes") || detail.equals("favorites")) renderCollection(detail); else if (detail.equals("profile")) renderProfileFields(false); else if (detail.startsWith("community:")) renderCommunity(detail.substring(10)); else renderMine();
        renderNav();
    }
    private void renderTop() { LinearLayout r=row(); LinearLayout col=column(); TextView small=text("问福 \u00b7 让声音陪伴", 10,MUTED); small.setLetterSpacing(.12f); col.addView(small); gap(col,5); col.addView(text("听一句，学一句",13,MUTED)); r.addView(col,weight(1,dp(42))); r.addView(button("我的账号",false,()->navigate("mine")),new LinearLayout.LayoutParams(dp(92),dp(48))); body.addView(r); gap(body,compact()?10:16); }
    private void heading(String kicker,String main,Runnable action,String label) { LinearLayout r=row(); LinearLayout col=column(); TextView small=text(kicker,10,MUTED); small.setLetterSpacing(.18f); col.addView(small); gap(col,7); col.addView(title(main,compact()?30:34)); r.addView(col,weight(1,-2)); if(action!=null) r.addView(button(label,false,action),new LinearLayout.LayoutParams(dp(94),dp(48))); body.addView(r); gap(body,compact()?10:16); }
    private void renderNav() { nav=row(); nav.setPadding(dp(7),dp(6),dp(7),dp(6)); nav.setBackground(leaf(Color.rgb(249,250,240),27,27)); String[] pages={"home","voice","family","mine"}; String[] labels={"一起听","声音","家庭","我的"}; String[] icons={"listen","music","family","heart"}; for(int i=0;i<4;i++){ final String target=pages[i]; LeafButton b=button(labels[i],false,()->navigate(target)); b.setTextSize(13); b.icon(icons[i],true,24); b.setContentDescription(labels[i]); if(!page.equals(target)){ b.setBackgroundColor(Color.TRANSPARENT); b.setTextColor(MUTED); } nav.addView(b,weight(1,dp(compact()?56:64))); if(i<3) hgap(nav,3); } root.addView(nav,fill(dp(compact()?70:78))); }
    /**
     * Tapping the current page with no detail open does nothing. Leaving the voice page cancels
     * any capture and ends enrolment before the page switches.
     */
    private void navigate(String target) { if (page.equals(target)&&detail.isEmpty()) return; closeDialog(); if(page.equals("voice")){ cancelCapture(true); enrolling=false; } page=target; detail=""; render(); if(target.equals("family")) model.refreshFamily(); else if(target.equals("mine")) model.sync(); }
    private void renderHome() {
        // Autosize runs from 18sp up to 26sp (compact) or 30sp in 1sp steps; the last argument 2
        // is the SP unit.
        heading("让好奇，慢慢生长","一起听",null,""); LinearLayout card=column(); card.setPadding(dp(16),dp(16),dp(16),dp(12)); card.setBackground(leaf(Color.rgb(250,252,240),10,36)); body.addView(card,new LinearLayout.LayoutParams(-1,0,1)); card.addView(status=text("",11,MUTED)); question=title("听一句，\n打开新的好奇。",compact()?24:28); question.setGravity(Gravity.CENTER_VERTICAL); if(Build.VERSION.SDK_INT>=26) question.setAutoSizeTextTypeUniformWithConfiguration(18,compact()?26:30,1,2); question.setOnClickListener(v->{ if(model.currentQuestion!=null) reading("正在收听的问题",model.currentQuestion.optString("text")); }); card.addView(question,new LinearLayout.LayoutParams(-1,0,1));
        // Like and favorite read currentQuestion at click time and do nothing when there is none.
        selectedVoice=button("",false,this::voicePicker); selectedVoice.setTextSize(12); selectedVoice.icon("music",false,19); card.addView(selectedVoice,fill(dp(48))); gap(card,7); LinearLayout row=row(); like=button("",false,()->{ JSONObject q=model.currentQuestion; if(q!=null) model.toggleRecord("likes",q.optString("id")); }); like.icon("heart",false,22); like.setContentDescription("点赞"); favorite=button("",false,()->{ JSONObject q=model.currentQuestion; if(q!=null) model.toggleRecord("favorites",q.optString("id")); }); favorite.icon("star",false,22); favorite.setContentDescription("收藏"); LeafButton block=button("不再听此类",false,this::blockCategory); block.icon("block",false,19); block.setTextSize(12); row.addView(like,weight(1,dp(48))); hgap(row,6); row.addView(favorite,weight(1,dp(48))); hgap(row,6); row.addView(block,weight(1.7f,dp(48))); card.addView(row); gap(body,compact()?10:16); LinearLayout play=row(); previous=button("上一条",false,()->PlaybackService.command(this,"previous")); previous.setTextSize(12); start=button("开始",true,()->PlaybackService.command(this,"start")); start.icon("play",true,23); LeafButton stop=button("停止",false,()->PlaybackService.command(this,"stop")); stop.icon("stop",true,23); next=button("下一条",false,()->PlaybackService.command(this,"next")); next.setTextSize(12); play.addView(previous,weight(.72f,dp(58))); hgap(play,6); play.addView(start,weight(1,dp(compact()?76:88))); hgap(play,6); play.addView(stop,weight(1,dp(compact()?76:88))); hgap(play,6); play.addView(next,weight(.72f,dp(58))); body.addView(play); refreshHome();
    }
    private void reading(String heading, String content) {
        // 按屏高决定每页字数分页，左右翻页
        ArrayList<String> pages = new ArrayList<>(); int per = compact() ? 110 : 200;
        // Splitting by code points keeps surrogate pairs whole. For example, 250 code points with
        // per = 200 give pages of 200 and 50.
        int[] cp = content.codePoints().toArray();
        for (int i = 0; i < cp.length; i += per)
            pages.add(new String(cp, i, Math.min(per, cp.length - i)));
        // Empty content still yields one blank page, so index 0 is valid.
        if (pages.isEmpty()) pages.add("");
        showReading(heading, pages, 0);
    }

    /**
     * Each page turn opens a new sheet, which replaces the previous one.
     */
    private void showReading(String heading, ArrayList<String> pages, int index) {
        LinearLayout c = sheet(heading);
        TextView t = text(pages.get(index), 16, INK); t.setMinHeight(dp(compact() ? 150 : 220)); c.addView(t); gap(c, 12);
        LinearLayout nav = row(); LeafButton prev = button("上一页", false, () -> showReading(heading, pages, index - 1)); LeafButton nxt = button("下一页", false, () -> showReading(heading, pages, index + 1));
        // The first page disables previous and the last disables next. button() ignores clicks on
        // disabled buttons, so index stays within bounds.
        prev.setEnabled(index > 0); nxt.setEnabled(index + 1 < pages.size());
        nav.addView(prev, weight(1, dp(48))); hgap(nav, 8); TextView num = text((index + 1) + " / " + pages.size(), 12, MUTED); num.setGravity(Gravity.CENTER); nav.addView(num, weight(.6f, dp(48))); hgap(nav, 8); nav.addView(nxt, weight(1, dp(48))); c.addView(nav);
    }

    private void policy(String id) {
        // Runs on the network executor. The bundle must carry the exact expected legalVersion, or
        // the load fails. A missing id also fails, and any failure ends up as a toast on the main
        // thread. The result is dropped if the activity is finishing or destroyed by then.
        model.network.execute(()->{ try { JSONObject bundle=new JSONObject(model.asset("policy-text.json")); if(!"2026-10-02".equals(bundle.optString("legalVersion"))) throw new IOException("协议版本尚未确认，请稍后重试。"); JSONArray docs=bundle.getJSONArray("documents"); for(int i=0;i<docs.length();i++){ JSONObject d=docs.getJSONObject(i); if(id.equals(d.optString("id"))){ String t=d.optString("title"), s=d.optString("text"); main.post(()->{ if(!isFinishing()&&!isDestroyed()) reading(t,s); }); return; } } throw new IOException("协议暂时不可用。"); } catch(Exception e){ main.post(()->toast(e.getMessage())); } });
    }

}
