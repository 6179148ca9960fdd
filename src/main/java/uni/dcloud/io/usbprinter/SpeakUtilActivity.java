/*
 * Speaks one text with Android TextToSpeech and reports to the JS callback stored under "speak".
 * onCreate reads text, language, pitch and speechRate from the "info" extra and creates the
 * engine. onInit runs later, sets up the voice and queues the utterance. finishSpeak reports each
 * stage and closes the activity, and onDestroy releases the engine.
 */
package uni.dcloud.io.usbprinter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Locale;

public class SpeakUtilActivity extends Activity {
    private TextToSpeech mSpeech;
    /**
     * Stays -1 until onInit queues the text, then holds speak's return code, 0 on success.
     * finishSpeak sends it as "code".
     */
    private int result =-1;
    private int pitch = 100;//音调，0-100,默认100
    private int speechRate = 65;//语速，0-100,默认65
    private Context context;
    private JSCallback callback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        callback = UsbPrinter.jsCallBackMap.get("speak");
        // info must be present. If pitch or speechRate does not parse as an integer, the default
        // is kept.
        HashMap info = (HashMap)getIntent().getExtras().getSerializable("info");
        final String text = (String) info.get("text");
        final String language = (String)info.get("language");
        Object pitchObj = info.get("pitch");
        Object speechRateObj =  info.get("speechRate");
        if (pitchObj!=null){
            try{
                pitch = Integer.parseInt(pitchObj.toString());
            }catch (Exception ex){
            }
        }
        if (speechRateObj!=null){
            try{
                speechRate = Integer.parseInt(speechRateObj.toString());
            }catch (Exception ex){
            }
        }
        MyLog.log("语音", "接收到说话内容:"+text,'v',context);

        try{
            mSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    //设置语言
                    MyLog.log("语音", "执行到了onInit方法，i:"+i,'v',context);
                    // Only "english", in any case, selects English. Any other value, including
                    // null, selects Chinese.
                    if ("english".equalsIgnoreCase(language)){
                        //英文
                        mSpeech.setLanguage(Locale.ENGLISH);
                    }else{
                        //中文（默认走中文）
                        mSpeech.setLanguage(Locale.CHINESE);
                    }
                    MyLog.log("语音", "执行到了onInit方法，设置setLanguage完毕",'v',context);
                    setPitch(pitch);
                    MyLog.log("语音", "执行到了onInit方法，设置pitch完毕："+pitch,'v',context);
                    setSpeechRate(speechRate);
                    MyLog.log("语音", "执行到了onInit方法，设置speechRate完毕："+speechRate,'v',context);
                    MyLog.log("语音", "执行到了onInit方法，Build.VERSION.SDK_INT："+android.os.Build.VERSION.SDK_INT+",Build.VERSION_CODES.LOLLIPOP:"+ Build.VERSION_CODES.LOLLIPOP,'v',context);
                    // QUEUE_FLUSH drops anything still queued. The id "100" is what onDone and
                    // onError receive, so their finishSpeak call gets msg "100" and closes the
                    // activity.
                    result = mSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "100");
                    MyLog.log("语音", "执行到了mSpeech.speak方法，result："+result,'v',context);
                    // Called as soon as speak returns, so the callback reports the queueing result
                    // in result (0 or -1), not the end of playback. A queued utterance keeps the
                    // screen open until onDone or onError.
                    finishSpeak("success");
                }
            });

            //监听
            mSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    //播放开始
                    MyLog.log("语音", "说话开始[" +utteranceId+"]"+ text,'v',context);
                }
                /**
                 * 播放完成
                 */
                @Override
                public void onDone(String utteranceId) {
                    MyLog.log("语音", "说话完毕[" +utteranceId+"]"+ text,'v',context);
                    finishSpeak(utteranceId);
                }
                @Override
                public void onError(String utteranceId) {
                    MyLog.log("语音", "说话发生异常[" +utteranceId+"]"+ text,'v',context);
                    finishSpeak(utteranceId);
                }
            });
        }catch (Exception ex){
            MyLog.log("语音", "调用方法异常"+ ex.getMessage(),'v',context);
            ex.printStackTrace();
            // With result -1 and the exception message as msg, finishSpeak reports the failure and
            // closes the activity at once.
            result = -1;
            finishSpeak(ex.getMessage());
        }
    }

    /**
     * 完成，回调，并关闭页面（语音已排队时，等播放完毕再关闭）
     */
    private void finishSpeak(String msg){
        // A queued utterance leads to two callbacks: one with msg "success" from onInit, and one
        // with the utterance id when playback ends.
        if (callback!=null){
            JSONObject rtnObj = new JSONObject();
            rtnObj.put("code",result);
            rtnObj.put("msg",msg);
            callback.invoke(rtnObj);
        }
        if (!"success".equals(msg) || result != TextToSpeech.SUCCESS) {
            finish();
        }
    }

    /**
     * 设置音调
     * @param value value>=0 && value <=100
     */
    public void setPitch(int value) {
        if(value >100){
            value = 100;
        }
        if(value <0){
            value = 0;
        }
        // Maps 0–100 onto 0.0–2.0, where 1.0 is the engine's normal pitch. The default 100 gives
        // 2.0, and 50 gives 1.0.
        float realValue = (float)(value * 2 * 0.01);
        mSpeech.setPitch(realValue);
    }
    /**
     * 设置语速
     *
     * @param value value>=0 && value <=100
     */
    public void setSpeechRate(int value) {
        if(value >100){
            value = 100;
        }
        if(value <0){
            value = 0;
        }
        // Maps 0–100 onto 0.0–1.5. The default 65 gives 0.975, just under the normal rate of 1.0.
        float realValue = (float)(value * 1.5 * 0.01);
        mSpeech.setSpeechRate(realValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSpeech != null) {
            // Playback stops and the engine is freed whenever the activity is destroyed, whether
            // by finish or by the system.
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
    }
}
