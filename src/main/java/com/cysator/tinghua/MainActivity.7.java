package com.cysator.tinghua;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
    private static final int INK = Color.rgb(35, 62, 51);
    private static final int PALE = Color.rgb(250, 251, 241);
    private static final int MUTED = Color.rgb(117, 130, 115);
    private AppModel model;
    private Dialog dialog;
    private LinearLayout body;
    private String detail = "";

    private void pendingPlayback() {
        request("/api/account/claims/pending", null, response -> {
            model.pendingClaims = AppModel.array(response, "items");
            if (model.pendingClaims.length() == 0) {
                // An empty list does not prove nothing was interrupted. A claim may still be
                // inside its lease and appear later.
                reading("上次播放意外中断", "没有需要确认的播放。刚发生的中断可能仍在有效租约内，请稍后再查看，不能擅自假定未播放。");
            } else showPending(0);
        });
    }

    private void showPending(int index) {
        // Paging past either end gives a null claim, so nothing happens.
        JSONObject claim=model.pendingClaims.optJSONObject(index); if(claim==null)return;
        LinearLayout l=sheet("上次播放意外中断");JSONObject question=model.question(claim.optString("questionId"));
        // The text height cap matches the scroll view height, so a long question scrolls inside
        // the sheet.
        TextView text=text(question==null?"上次收听的问题":question.optString("text"),14,INK);text.setMaxHeight(dp(compact()?120:220));
        ScrollView scroll=new ScrollView(this);scroll.addView(text);l.addView(scroll,fill(dp(compact()?120:220)));
        gap(l,9);l.addView(text("请按实际听到的情况确认，不能仅按网络结果判断。",12,MUTED));gap(l,12);
        LinearLayout actions=row();actions.addView(button("已听过",true,()->resolvePending(claim,true)),weight(1,dp(48)));
        hgap(actions,8);actions.addView(button("确认没播放",false,()->resolvePending(claim,false)),weight(1,dp(48)));l.addView(actions);
        gap(l,8);l.addView(button("稍后确认",false,this::closeDialog),fill(dp(48)));dialogPaging(l,index,model.pendingClaims.length(),()->showPending(index-1),()->showPending(index+1));
    }

    private void resolvePending(JSONObject claim,boolean played){
        String id=claim.optString("claimId");JSONObject body;Consumer<JSONObject> next;String path;
        // If played, the local ledger entry is removed on the network executor. Then the pending
        // list is fetched again, so the next claim or the empty notice is shown.
        if(played){body=ApiClient.json("questionId",claim.optString("questionId"),"claimId",id);path="/api/account/played";next=r->{model.network.execute(()->new ClaimLedger(this).remove(model.owner(),id));model.sync();pendingPlayback();};}
        else{body=ApiClient.json("claimId",id,"reason","confirmed-not-played");path="/api/account/claim/unarm";next=r->request("/api/account/claim/release",ApiClient.json("claimId",id),ignored->{model.network.execute(()->new ClaimLedger(this).remove(model.owner(),id));model.sync();pendingPlayback();});}
        // If not played, the claim is unarmed first. Release is requested only after unarm
        // succeeds, and only then is the ledger entry removed.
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
        // The starting id is never sent: the first tap always sees a signature that differs from
        // the empty one and mints a new id. The signature always contains ":", so it never matches
        // "".
        String[] requestId={UUID.randomUUID().toString()};String[] submitted={""};
        LeafButton submit=button("提交反馈",true,()->{});l.addView(submit,fill(dp(48)));
        submit.setOnClickListener(v->{String value=input.getText().toString().trim();if(value.isEmpty()){toast("请填写反馈内容。");return;}
            // Resubmitting the same topic and text after a failure reuses the previous requestId.
            // Any edit to either one gets a fresh id.
            String signature=topic.getSelectedItemPosition()+":"+value;if(!signature.equals(submitted[0])){submitted[0]=signature;requestId[0]=UUID.randomUUID().toString();}
            // The order of these codes must match the spinner entries, since the selected position
            // indexes this array.
            submit.setEnabled(false);String[] topics={"problem","suggestion","privacy"};
            model.request("/api/account/feedback",ApiClient.json("topic",topics[topic.getSelectedItemPosition()],"message",value,"requestId",requestId[0]),true,new AppModel.Result(){
                @Override public void success(JSONObject response){input.setEnabled(false);submit.setText("已提交，可查看我的反馈");toast("反馈已提交。");}
                @Override public void failure(Exception error){submit.setEnabled(true);toast(error.getMessage());}
            });
        });gap(l,8);l.addView(button("我的反馈",false,this::feedbackHistory),fill(dp(48)));
    }

    private void feedbackHistory(){
        request("/api/account/feedback",null,response->{JSONArray items=AppModel.array(response,"items");StringBuilder t=new StringBuilder();
            // A reply block is added only when the reply is non-empty. Any status other than
            // "replied" shows as waiting.
            for(int i=0;i<items.length();i++){JSONObject f=items.optJSONObject(i);if(f!=null){t.append("我的反馈 · ").append(f.optString("status").equals("replied")?"已回复":"等待回复").append("\n").append(f.optString("message")).append("\n\n");if(!f.optString("reply").isEmpty())t.append("问福回复\n").append(f.optString("reply")).append("\n\n");}}
            // Nothing appended means no usable entries, so the empty notice is shown.
            reading("我的反馈",t.length()==0?"暂无反馈，可通过帮助与反馈联系我们。":t.toString());
        });
    }

    private void deleteAccount() {
        LinearLayout l=sheet("注销账号");l.addView(text("注销会删除资料、记录、收藏、发布及家庭绑定，家人不能再使用你的音色，无法撤回。为防反复领取试听，号码摘要与已用次数最多保留90天。",13,INK));gap(l,12);
        // The length limit of 4 equals the length of the required phrase "注销账号".
        EditText confirm=field("请输入「注销账号」",InputType.TYPE_CLASS_TEXT,4);l.addView(confirm,fill(dp(48)));CheckBox risk=new CheckBox(this);risk.setText("我已了解注销影响");risk.setTextSize(13);l.addView(risk);gap(l,8);
        LeafButton button=button("确认注销",true,()->{});button.setEnabled(false);l.addView(button,fill(dp(48)));
        // Deletion is enabled only when the box is ticked and the trimmed input equals the phrase
        // exactly.
        Runnable sync=()->button.setEnabled(risk.isChecked()&&confirm.getText().toString().trim().equals("注销账号"));
        confirm.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){sync.run();}public void afterTextChanged(Editable s){}});risk.setOnCheckedChangeListener((b,v)->sync.run());
        button.setOnClickListener(v->{button.setEnabled(false);model.request("/api/account/delete",ApiClient.json("confirm",true,"confirmation","注销账号"),true,new AppModel.Result(){@Override public void success(JSONObject response){
                // Success without deleted=true is treated as unconfirmed and the button is
                // re-enabled. Capture is cancelled and the dialog closed before logout.
                if(response.optBoolean("deleted")){cancelCapture(true);closeDialog();model.logout(true);toast("账号已注销。");}else{button.setEnabled(true);toast("注销尚未确认，请重试。");}
            }@Override public void failure(Exception error){button.setEnabled(true);toast(error.getMessage());}});});
    }

    private void communityMenu() {
        LinearLayout l = sheet("发布 AI 提问");
        l.addView(button("分享一句好奇", true, this::publish), fill(dp(48))); gap(l, 9);
        l.addView(button("我的发布", false, () -> { closeDialog(); detail = "community:mine"; render(); }), fill(dp(48))); gap(l, 9);
        l.addView(button("提问广场 · 最新", false, () -> { closeDialog(); detail = "community:latest"; render(); }), fill(dp(48))); gap(l, 9);
        l.addView(button("提问广场 · 热门", false, () -> { closeDialog(); detail = "community:popular"; render(); }), fill(dp(48)));
    }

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
            // Taps are ignored if the account changed since the sheet opened, or while a
            // submission is in flight.
            if (!model.matches(requestStamp) || !submit.isEnabled()) return;
            String value = input.getText().toString().trim();
            // The 4–60 range matches the field's 60-character limit and the hint text.
            if (!CommunityRequests.textLength(value, 4, 60)) { toast("请填写4到60字的提问。"); return; }
            submit.setEnabled(false); submit.setText("正在提交……");
            model.communityRequest("publish", ApiClient.json("text", value), new AppModel.Result() {
                @Override public void success(JSONObject response) {
                    if (!liveUi()) return;
                    // The sheet is closed and the view switched only if this publish sheet is
                    // still the open dialog. The toast is shown either way.
                    if (dialog == current) { closeDialog(); detail = "community:mine"; render(); }
                    toast("提问已提交，等待审核。可在我的发布查看状态。");
                }
                @Override public void failure(Exception error) {
                    // The button is restored even when the UI is no longer live, so the sheet
                    // stays usable if it is still shown.
                    submit.setEnabled(true); submit.setText("提交审核");
                    if (liveUi()) toast(error.getMessage());
                }
            });
        });
    }

    private void renderCommunity(String scope) {
        heading("分享一句好奇", scope.equals("mine") ? "我的发布" : "提问广场", () -> { detail = ""; render(); }, "返回");
        if (scope.equals("mine")) { body.addView(text("新提问默认待审核，审核通过后才会公开。", 12, MUTED)); gap(body, 8); }
        TextView loading = text("正在读取……", 13, MUTED); body.addView(loading);
        LinearLayout firstBody = body;
        AppModel.Stamp pageActor = model.stamp();
        model.communityRequest("list", ApiClient.json("scope", scope), new AppModel.Result() {
            @Override public void success(JSONObject response) {
                if (!liveUi()) return;
                // A late response is dropped if the page was re-rendered or the user left this
                // scope, so stale items never land in a newer body.
                if (body != firstBody || !detail.equals("community:" + scope)) return;
                body.removeView(loading);
                ScrollView scroll = new ScrollView(MainActivity.this);
                LinearLayout content = column(); scroll.addView(content);
                LinearLayout target = firstBody;
                // With height 0 and weight 1, the list fills the space left under the heading and
                // notes.
                target.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                JSONArray items = AppModel.array(response, "items"); int count = 0;
                for (int i = 0; i < items.length(); i++) {
                    // Null entries are skipped and not counted. A list made only of nulls
                    // therefore shows the empty message.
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
                    // Reactions are enabled only for statuses that CommunityRequests allows.
                    boolean canInteract = CommunityRequests.canReact(item.optString("status"));
                    like.setEnabled(canInteract); favorite.setEnabled(canInteract);
                    // Reactions are ignored once the account differs from the one that loaded this
                    // page.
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
                // Retry re-renders the whole page, which rebuilds the body and starts a fresh
                // request.
                gap(firstBody, 10); firstBody.addView(button("重新读取", false, MainActivity.this::render), fill(dp(48)));
            }
        });
    }

}
