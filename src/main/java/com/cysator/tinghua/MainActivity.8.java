package com.cysator.tinghua;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
  private static final int INK = Color.rgb(35,62,51);
  private static final int MUTED = Color.rgb(117,130,115);
  private AppModel model;
  private String page = "home", detail = "", sessionOwner = "";
  private LinearLayout body;
  private Dialog dialog;
  private PcmRecorder recorder;
  private LoginBackground loginBackground;
  private boolean enrolling, permissionReady, visible, framesActive, voiceDialog;
  private long recordEpoch;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Set<String> shownInvitations = new HashSet<>();

  private void reactCommunity(JSONObject item,String kind,LeafButton button,LinearLayout anchor){
    if(!button.isEnabled()||!CommunityRequests.canReact(item.optString("status")))return;
    // The requested state is the inverse of the cached flag. The server's reply, not this guess,
    // is what gets written back into the item.
    final String flag=kind.equals("like")?"liked":"favorited";boolean active=!item.optBoolean(flag);
    button.setEnabled(false);
    model.communityRequest("react",ApiClient.json("questionId",item.optString("id"),"kind",kind,"enabled",active),new AppModel.Result(){
      public void success(JSONObject response){
        // The page may have been rebuilt while the request ran. A stale reply is dropped, and the
        // old button stays disabled because it is no longer on screen.
        if(!liveUi()||body!=anchor)return;
        try{item.put(flag,response.optBoolean(flag));item.put(kind.equals("like")?"likes":"favorites",response.optInt(kind.equals("like")?"likes":"favorites"));}catch(JSONException ignored){}
        button.setText(String.valueOf(response.optInt(kind.equals("like")?"likes":"favorites")));
        button.setSelected(response.optBoolean(flag));button.setEnabled(true);
      }
      public void failure(Exception error){
        // On failure the button is re-enabled only if the question can still take reactions, even
        // when the page has since changed.
        button.setEnabled(CommunityRequests.canReact(item.optString("status")));
        if(liveUi()&&body==anchor)toast(error.getMessage());
      }});
  }

  private void reportCommunity(JSONObject item,AppModel.Stamp stamp){
    LinearLayout sheet=sheet("举报此提问");Dialog opened=dialog;
    sheet.addView(text(item.optString("text"),14,INK));gap(sheet,9);
    sheet.addView(text("请说明4到500字的举报理由，管理员会核查内容。",12,MUTED));gap(sheet,8);
    EditText reason=field("请输入举报理由",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,500);
    reason.setSingleLine(false);sheet.addView(reason,fill(dp(compact()?100:150)));gap(sheet,12);
    LeafButton submit=button("提交举报",true,()->{});sheet.addView(submit,fill(dp(48)));
    submit.setOnClickListener(ignored->{
      // The stamp was taken when the safety sheet opened. If the session has changed since then,
      // the report is not sent.
      if(!model.matches(stamp)||!submit.isEnabled())return;
      final String value=reason.getText().toString().trim();
      if(!CommunityRequests.textLength(value,4,500)){toast("请填写4到500字的举报理由。");return;}
      submit.setEnabled(false);submit.setText("正在提交……");
      model.communityRequest("report",ApiClient.json("questionId",item.optString("id"),"reason",value),new AppModel.Result(){
        public void success(JSONObject response){
          // On success the submit button stays disabled, so the same report cannot be sent twice
          // from this sheet.
          if(!liveUi()||dialog!=opened)return;
          reason.setEnabled(false);submit.setText("已提交，等待核查");toast("举报已受理，管理员将核查内容。");
        }
        public void failure(Exception error){
          submit.setEnabled(true);submit.setText("提交举报");
          if(liveUi()&&dialog==opened)toast(error.getMessage());
        }});
    });
  }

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
            // This is checked again at confirm time, since the session or button state may have
            // changed while the confirmation was open.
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

  private void voicePicker(){PlaybackService.stopActive();model.refreshServices();showVoices("all",0);}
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
    // Family voices carry no gender, so they are listed only under "all".
    if(gender.equals("all"))for(int i=0;i<family.length();i++){JSONObject item=family.optJSONObject(i);if(item==null||!item.optBoolean("voiceReady"))continue;rows.add(ApiClient.json("id","family:"+item.optString("ownerId"),"displayName",item.optString("senderName","")+" · "+item.optString("nickname","家人"),"description","已授权家人音色"));}
    if(publicOk)for(int i=0;i<voices.length();i++){JSONObject item=voices.optJSONObject(i);if(item!=null&&!item.optString("id").isEmpty()&&(gender.equals("all")||gender.equals(item.optString("gender"))))rows.add(item);} else sheet.addView(text("公共语音服务暂不可用，请稍后重试。",13,MUTED));
    // One voice card per page on compact screens, two otherwise.
    int per=compact()?1:2,pages=Math.max(1,(rows.size()+per-1)/per),current=Math.max(0,Math.min(page,pages-1));int start=current*per;
    // Worked example: with 5 rows and two per page there are 3 pages. A requested page 7 clamps to
    // 2, and page 2 starts at row 4, so it shows one card. With no rows, pages stays 1 and current
    // stays 0.
    for(int i=start;i<Math.min(rows.size(),start+per);i++){JSONObject item=rows.get(i);String id=item.optString("id");boolean isFamily=id.startsWith("family:");LinearLayout card=column();card.addView(text(isFamily?item.optString("displayName",item.optString("name")):AppModel.publicVoiceName(item),17,INK));gap(card,4);card.addView(text(isFamily?item.optString("description"):"公共音色",11,MUTED));gap(card,6);LinearLayout actions=row();actions.addView(button(model.preferred().equals(id)?"已选":"选择",model.preferred().equals(id),()->selectVoice(id)),weight(1,dp(48)));card.addView(actions);sheet.addView(card);gap(sheet,9);}
    if(rows.isEmpty())sheet.addView(text("暂无可用音色，请检查服务连接。",13,MUTED));
    dialogPaging(sheet,current,pages,()->showVoices(gender,current-1),()->showVoices(gender,current+1));
    // The gender and page are remembered so a "services" change can rebuild this same page in
    // place.
    voiceDialog=true;voiceGender=gender;voicePage=current;
  }
  private String voiceGender = "all"; private int voicePage;
  private void selectVoice(String id) {
    // Personal and family voices are allowed without the public speech service. Only public ids
    // are refused while it is unavailable.
    if (!id.equals("personal") && !id.startsWith("family:") && !model.speech.optBoolean("available", false)) {
      toast("公共语音服务暂不可用，请稍后重试。");
      return;
    }
    // The current question is cleared so that home is rebuilt for the newly chosen voice.
    PlaybackService.invalidate(); model.profile(ApiClient.json("preferredVoice", id), result(item -> { closeDialog(); model.currentQuestion = null; refreshHome(); toast("已使用 " + model.selectedName()); }));
  }

  private void openExternal(String address) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))); }
    catch (Exception ignored) { reading("联系与链接", address.startsWith("mailto:") ? "客服与隐私邮箱：support@service.example" : "请在可用浏览器中打开：" + address); }
  }
  private void logout() {
    new AlertDialog.Builder(this).setTitle("退出登录？").setMessage("将停止播放与录音，清除本次会话的录音及音频缓存。")
      .setNegativeButton("取消", null).setPositiveButton("退出", (item, option) -> {
        // Shown invitations are forgotten so the next account sees its own invitations.
        cancelCapture(true); enrolling = false; closeDialog(); page = "home"; detail = ""; shownInvitations.clear(); model.logout(false);
      }).show();
  }
  @Override public void changed(String reason) {
    // While hidden or before consent, updates are ignored. onResume re-renders anyway.
    if (!visible || !model.hasConsent()) return;
    main.post(this::showInvitation);
    if (reason.equals("payment-return")) { refreshOrder(true); return; }
    // The error is cleared before the toast, so each message is shown only once.
    if (reason.equals("error") || reason.equals("membership")) { String message = model.error; model.error = ""; toast(message); if (reason.equals("membership")) membership(); return; }
    if (reason.equals("session")) {
      // On an owner change, any capture and dialog left from the previous account are dropped
      // before rendering.
      if (!sessionOwner.equals(model.owner())) { cancelCapture(true); enrolling = false; closeDialog(); sessionOwner = model.owner(); }
      render(); if (!model.owner().isEmpty()) { PlaybackService.recover(model); showRequestedPasswordSetup(); }
      return;
    }
    // Every reason handled below needs a signed-in owner with a complete profile.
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
  @Override public void onResume() {
    super.onResume(); visible = true; render();
    if (model.hasConsent()) {
      model.refreshMotion(); model.refreshQuestions(); startFrames();
      // Capture resumes only if permission came back within the same auth epoch as when recording
      // was requested.
      if (permissionReady && dialog != null && recordEpoch == model.authEpoch) { permissionReady = false; startCapture(); }
      if (model.owner().isEmpty() && model.restorePending() && !model.restoring) model.restore();
      if (!model.owner().isEmpty()) { model.sync(); PlaybackService.recover(model); refreshOrder(false); }
    }
  }
  @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused && model != null) main.post(this::showInvitation); }
  @Override public void onPause() {
    if (loginBackground != null) loginBackground.pauseVideo();
    // Frame callbacks stop while paused. startFrames in onResume turns them back on.
    visible = false; framesActive = false; Choreographer.getInstance().removeFrameCallback(frame); NativeDiagnostics.resetFrames();
    super.onPause();
  }
  @Override public void onStop() {
    // A non-null recorder means a capture is in progress. It is cancelled rather than left running
    // in the background.
    if (recorder != null) { cancelCapture(false); closeDialog(); toast("录音因切换应用或锁屏停止，请重新录制。已完成录音仍保留。"); }
    super.onStop();
  }
  @Override public void onDestroy() {
    if (loginBackground != null) { loginBackground.releaseVideo(); loginBackground = null; }
    cancelCapture(true); model.unlisten(this); closeDialog(); Choreographer.getInstance().removeFrameCallback(frame);
    // This drops pending posts such as showInvitation so none run after destruction.
    main.removeCallbacksAndMessages(null); super.onDestroy();
  }
  private void handleBack() {
    // Back closes a dialog first, then a detail view, then returns to home, and only finishes from
    // home.
    if (dialog != null) closeDialog(); else if (!detail.isEmpty()) { detail = ""; render(); }
    else if (!page.equals("home")) navigate("home"); else finish();
  }
  /**
   * Before Android 13, the back key is handled here. From 13 on, it is passed to the superclass.
   */
  @Override public boolean onKeyUp(int code, KeyEvent event) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && code == KeyEvent.KEYCODE_BACK) { handleBack(); return true; } return super.onKeyUp(code, event); }
}
