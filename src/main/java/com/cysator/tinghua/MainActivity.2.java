package com.cysator.tinghua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
    private static final int INK = 0xff233e33, MUTED = 0xff758273, GREEN = 0xff456b42, PALE = 0xfffafbf1;
    private String page = "home", detail = "";
    private AppModel model; private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout body; private TextView status, question, recordMessage, recordTimer, voiceStatus, recordScript;
    private ProgressBar recordProgress;
    private boolean visible, enrolling, permissionPending, permissionReady;
    private LeafButton start, previous, next, like, favorite, selectedVoice, generate, audition;
    private Dialog dialog; private LeafButton recordStart; private CheckBox voiceConsent; private PcmRecorder recorder; private byte[] completedRecording;
    private String sampleOwner = "", sampleScript = "", sampleTarget = "";
    private String recordTarget = "neutral";
    private long recordTicket, recordEpoch;

    private void refreshHome() {
        // The home views are not built on other pages.
        if (question == null) return;
        JSONObject q = model.currentQuestion;
        question.setText(q == null ? "听一句，\n打开新的好奇。" : q.optString("text"));
        status.setText(model.preparing ? "正在准备声音" : model.playing ? "正在播放" : "听听大家如何向 AI 提问有趣的问题");
        selectedVoice.setText(model.selectedName() + " · 更换声音");
        like.setEnabled(q != null); favorite.setEnabled(q != null); like.setSelected(q != null && model.recorded("likes", q.optString("id"))); favorite.setSelected(q != null && model.recorded("favorites", q.optString("id")));
        start.setEnabled(!model.preparing && !model.playing && model.assetsReady); previous.setEnabled(!model.preparing && model.cursor > 0); next.setEnabled(!model.preparing && model.assetsReady);
    }

    private void renderVoice() {
        heading("把陪伴留在声音里", "我的声音", null, "");
        LinearLayout stage = column(); stage.setGravity(Gravity.CENTER_HORIZONTAL);
        stage.setPadding(dp(18), dp(compact() ? 14 : 24), dp(18), dp(16)); stage.setBackground(leaf(PALE, 36, 10));
        body.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout micWrap = new FrameLayout(this);
        micWrap.addView(iconView("voice", compact() ? 54 : 74), new FrameLayout.LayoutParams(dp(compact() ? 54 : 74), dp(compact() ? 54 : 74), Gravity.CENTER));
        stage.addView(micWrap, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView head=title("一句话，一份牵挂",21); head.setGravity(Gravity.CENTER); stage.addView(head); gap(stage,9);
        // This local TextView shadows the body field for the rest of the method.
        TextView body=text("录下30秒，让你的音色朗读每一个问题。",12,MUTED); body.setGravity(Gravity.CENTER); stage.addView(body); gap(stage,14);
        stage.addView(generate = button("生成我的音色",true,()-> {
            // A finished recording for the current owner is resubmitted instead of recording
            // again.
            if (completedRecording != null && sampleOwner.equals(model.owner())) enroll(); else recordSheet();
        }),fill(dp(52)));
        gap(stage,7);
        voiceStatus=text("",11,MUTED); voiceStatus.setGravity(Gravity.CENTER); voiceStatus.setMinHeight(dp(38)); stage.addView(voiceStatus);
        stage.addView(audition=button("试听我的声音",false,this::auditionOwn),fill(dp(52)));
        gap(stage,10); LinearLayout tools = row();
        tools.addView(button("重新录制",false,this::recordSheet),weight(1,dp(48))); hgap(tools,9);
        LeafButton delete = button("删除我的音色",false,this::deleteVoice); delete.setEnabled(model.voice.optBoolean("voiceReady") && !enrolling);
        tools.addView(delete,weight(1,dp(48))); stage.addView(tools); refreshVoice();
    }
    private void refreshVoice() {
        if (voiceStatus == null) return; boolean ready=model.voice.optBoolean("voiceReady"), available=model.voice.optBoolean("available");
        boolean review = completedRecording != null && sampleOwner.equals(model.owner());
        generate.setText(enrolling ? "正在生成音色……" : review ? "重试生成我的音色" : ready ? "我的音色已就绪" : "生成我的音色");
        // Enabled either to create a voice when none is ready, or to retry a kept recording even
        // when a voice already exists.
        generate.setEnabled(available && !enrolling && !model.recording && !ready || review && available && !enrolling && !model.recording);
        audition.setEnabled(ready && available && !enrolling && !model.recording);
        voiceStatus.setText(enrolling?"录音已保存，正在生成你的专属音色……" : review?"已完成的录音仍在本次会话内，可重试生成。" : ready?"音色已就绪，试听会进入一起听。" : model.voice.optString("message","正在连接个人音色服务……"));
    }
    private void auditionOwn() {
        PlaybackService.invalidate(); page="home"; detail=""; model.preparing=true; render();
        AppModel.Stamp target=model.stamp();
        model.profile(ApiClient.json("preferredVoice","personal"),new AppModel.Result(){public void success(JSONObject optional){
            // The result is ignored if the user started another playback or the session changed
            // while the profile update was in flight.
            if(!model.matches(target)||target.play!=model.playIntentVersion)return; model.preparing=false;
            Intent intent=new Intent(MainActivity.this,PlaybackService.class).setAction("start").putExtra("forcePersonal",true).putExtra("intentVersion",target.play);
            if(Build.VERSION.SDK_INT>=26)startForegroundService(intent);else startService(intent);
        }public void failure(Exception error){if(target.play!=model.playIntentVersion)return;model.preparing=false;refreshHome();toast(error.getMessage());}});
    }
    private void deleteVoice() {
        new AlertDialog.Builder(this).setTitle("删除我的音色")
            .setMessage("删除后，家人也不能再使用你的音色。问题记录和家庭关系会保留，已使用试听次数不会恢复。")
            .setNegativeButton("取消",null).setPositiveButton("确认删除",(d,w)->{
                // serviceVersion is bumped before the request and again on confirmation, so
                // service state fetched around the delete is treated as outdated.
                PlaybackService.invalidate(); model.serviceVersion++; request("/api/voice/delete",new JSONObject(),v->{
                    // voiceReady defaults to true here, so a reply without the field counts as
                    // unconfirmed.
                    if(!v.optBoolean("voiceReady",true)) { model.serviceVersion++; model.voice=v; cancelCapture(true); model.sync(); refreshVoice(); toast("音色已删除。"); }
                    else toast("音色删除尚未确认，请重试。");
                });
            }).show();
    }
    private void recordSheet(){
        if(enrolling){toast("正在生成，请等待结果。");return;}
        cancelCapture(false);
        // The epoch is captured so a permission grant from an older sign-in cannot start
        // recording.
        PlaybackService.stopActive(); recordEpoch=model.stamp().epoch; recordTarget="neutral"; LinearLayout sheet = sheet("录制我的声音"); Dialog current=dialog;
        sheet.addView(text("录制本人声音，30秒后自动结束。",12,MUTED)); gap(sheet,9);
        sheet.addView(text("请在安静的地方，按下面的文字自然朗读。",12,MUTED)); gap(sheet,9);
        recordScript=text(script(),compact()?13:15,INK);
        recordScript.setMaxHeight(dp(compact()?100:180)); ScrollView scroll=new ScrollView(this); scroll.addView(recordScript); sheet.addView(scroll,fill(dp(compact()?100:180))); gap(sheet,8);
        recordTimer=text("00:00 / 00:30",15,GREEN); sheet.addView(recordTimer);
        // The maximum of 300 is tenths of a second over 30 s; progress() sets seconds*10, so 12.5
        // s shows as 125.
        recordProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); recordProgress.setMax(300); sheet.addView(recordProgress,fill(dp(12)));
        gap(sheet,6); voiceConsent=new CheckBox(this); voiceConsent.setText("我确认这是本人声音，同意录音完成后自动提交至音色服务复刻与朗读。");
        voiceConsent.setTextSize(12); voiceConsent.setTextColor(INK); sheet.addView(voiceConsent);
        LeafButton policy=button("声音授权说明",false,()->{cancelCapture(false);policy("voice-authorization");});policy.setTextSize(12);sheet.addView(policy,fill(dp(44)));
        gap(sheet,6); recordMessage=text("请自然朗读，不要切换应用或锁屏。",11,MUTED); sheet.addView(recordMessage); gap(sheet,8);
        recordStart=button("开始录音",true,()->{
            // While recording, this button cancels and rebuilds a fresh sheet. Nothing is
            // submitted.
            if(model.recording){cancelCapture(false);recordSheet();toast("本次录音已取消，未提交。");return;}
            if(!voiceConsent.isChecked()){toast("请先确认本人录音授权。");return;}
            voiceConsent.setEnabled(false);beginRecording();}); recordStart.icon("microphone",false,19);
        // Dismissing cancels only an active or pending capture, so a completed sample survives
        // closing the sheet.
        sheet.addView(recordStart,fill(dp(48))); current.setOnDismissListener(d->{if(recorder!=null||permissionPending)cancelCapture(false);dialogDismissed(current);});
    }
    /**
     * A per-target "scripts" map wins. Otherwise the single script is used only when its
     * scriptTarget matches, else it is empty and beginRecording refuses to start.
     */
    private String script(){JSONObject scripts=model.voice.optJSONObject("scripts");return scripts==null?recordTarget.equals(model.voice.optString("scriptTarget"))?model.voice.optString("script"):"":scripts.optString(recordTarget);}
    private void beginRecording(){
        if(script().isEmpty()||model.voice.optString("scriptId").isEmpty()){toast("录音文案尚未就绪，请重新连接服务。");return;}
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            permissionPending=true; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},30); return;
        } startCapture();
    }
    @Override public void onRequestPermissionsResult(int code,String[]permissions,int[]results){
        super.onRequestPermissionsResult(code,permissions,results);
        // 30 is the request code used in beginRecording. Results that arrive after the capture was
        // cancelled (permissionPending already false) are ignored.
        if(code!=30||!permissionPending)return; permissionPending=false;
        // A grant only starts recording if the sheet is still open and the same sign-in epoch
        // holds. While the activity is hidden, the start is deferred through permissionReady.
        if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED&&dialog!=null&&recordEpoch==model.authEpoch){if(visible)startCapture();else permissionReady=true;}
        else {toast("麦克风权限未开启；请在系统设置中允许后重新录制。");cancelCapture(false);if(recordStart!=null)recordStart.setEnabled(true);if(voiceConsent!=null)voiceConsent.setEnabled(true);}
    }
    /**
     * Each recording gets a fresh ticket, and cancelCapture bumps recordTicket, so callbacks from
     * a cancelled recorder fail current() and are dropped. A sign-out (authEpoch), owner change or
     * leaving the voice page also silences them.
     */
    private void startCapture(){if(model.recording||enrolling)return;PlaybackService.stopActive();String owner=model.owner(),target=recordTarget,scriptId=model.voice.optString("scriptId");long epoch=model.authEpoch,ticket=++recordTicket;recorder=new PcmRecorder();model.recording=true;recordStart.setText("取消本次录音");recordStart.icon("stop",false,19);recordStart.setEnabled(true);recordMessage.setText("正在录音，请持续自然朗读。");getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);recorder.start(new PcmRecorder.Callback(){private boolean current(){return ticket==recordTicket&&epoch==model.authEpoch&&owner.equals(model.owner())&&page.equals("voice");}public void progress(double seconds,double level){if(!current())return;if(recordTimer!=null)recordTimer.setText(String.format(Locale.CHINA,"00:%02d / 00:30 · %s",(int)seconds,level>0.006?"收到声音":"音量较轻"));if(recordProgress!=null)recordProgress.setProgress((int)(seconds*10));}public void completed(byte[] audio){if(!current())return;recorder=null;model.recording=false;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);completedRecording=audio;sampleOwner=owner;sampleTarget=target;sampleScript=scriptId;closeDialog();enroll();}public void failed(String value){if(!current())return;recorder=null;model.recording=false;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);recordMessage.setText(value);recordStart.setText("开始录音");recordStart.setEnabled(true);voiceConsent.setEnabled(true);toast(value);}});}
    /**
     * Passing false keeps a finished recording so generation can be retried without recording
     * again. The timer and progress views are nulled because the sheet that owned them is being
     * discarded.
     */
    private void cancelCapture(boolean clearSample){recordTicket++;permissionPending=false;permissionReady=false;if(recorder!=null){recorder.cancel();recorder=null;}model.recording=false;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);if(clearSample){completedRecording=null;sampleOwner="";sampleScript="";sampleTarget="";}recordTimer=null;recordProgress=null;}
    /**
     * The sample, script id and target are copied before the background call. A reply is discarded
     * if the session stamp, the recording ticket or the page changed meanwhile.
     */
    private void enroll(){if(enrolling||completedRecording==null||!sampleOwner.equals(model.owner()))return;model.serviceVersion++;enrolling=true;refreshVoice();AppModel.Stamp stamp=model.stamp();long ticket=recordTicket;byte[]audio=completedRecording;String script=sampleScript,target=sampleTarget;model.network.execute(()->{try{JSONObject voice=model.api.call("/api/voice/enroll",ApiClient.json("audio",Base64.encodeToString(audio,Base64.NO_WRAP),"scriptId",script,"target",target,"consent",true),stamp.owner);main.post(()->{if(!model.matches(stamp)||ticket!=recordTicket||!page.equals("voice"))return;enrolling=false;if(voice.optBoolean("voiceReady")&&voice.optBoolean("enrolled")){model.serviceVersion++;model.voice=voice;completedRecording=null;sampleOwner="";PlaybackService.invalidate();model.profile(ApiClient.json("preferredVoice","personal"),result(u->{model.refreshServices();refreshVoice();toast("专属音色已生成，可点试听。");}));}else{toast("生成尚未确认，请重试。");refreshVoice();}});}catch(Exception error){main.post(()->{if(!model.matches(stamp)||ticket!=recordTicket||!page.equals("voice"))return;enrolling=false;refreshVoice();toast("生成未确认："+error.getMessage()+" 完整录音仍在本次会话，可重试。");});}});}

}
