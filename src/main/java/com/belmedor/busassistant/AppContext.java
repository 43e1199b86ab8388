/*
 * Application subclass that sets up process-wide services when the app starts. It installs
 * multidex, initialises a crash handler and the image loader, and keeps itself in a static field
 * so other classes can reach it. It then configures the shared speech synthesizer in online mode,
 * using a speaker read from stored preferences. The static isSpeaking flag is kept current by the
 * synthesizer's listener callbacks. Three builder methods supply the image display options used
 * with the image loader.
 */
package com.belmedor.busassistant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.belmedor.busassistant.util.CollectRms;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public class AppContext extends MultiDexApplication {
	/**
	 * Assigned in onCreate, so getInstance() returns null until the application object has been
	 * created.
	 */
	public static AppContext context;

	public static String currentUserNick = "";
	public boolean m_bKeyRight = true;

	/**
	 * Shared synthesizer singleton, configured once in initSpeech; isSpeaking is true from
	 * onSpeechStart until onSpeechFinish or onError.
	 */
	public static SpeechSynthesizer mSpeechSynthesizer;
	public static boolean isSpeaking = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate runs.
        MultiDex.install(this);
    }
	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().init(getApplicationContext());
		// Set before the image loader and speech setup, which both pass this instance as their
		// context.
		context = this;

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

		initSpeech();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
			builder.penaltyLog();
		}
	}

	/**
	 * 初始化百度语音播
	 */
	private void initSpeech() {
		// The context, listener, credentials and parameters are all set before initTts, which is
		// called last so it starts with the full configuration.
		mSpeechSynthesizer = SpeechSynthesizer.getInstance();
		mSpeechSynthesizer.setContext(this);

		mSpeechSynthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {

			@Override
			public void onSynthesizeStart(String utteranceId) {
			}
			@Override
			public void onSynthesizeFinish(String utteranceId) {
				}
			@Override
			public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
			}


			@Override
			public void onSpeechStart(String utteranceId) {
				isSpeaking=true;
				AppContext.printLog("语音播放"+isSpeaking);
				}



			@Override
			public void onSpeechProgressChanged(String utteranceId, int progress) {}

			@Override
			public void onSpeechFinish(String utteranceId) {
				isSpeaking=false;
				AppContext.printLog("语音播放"+isSpeaking);
				}

			@Override
			public void onError(String utteranceId, SpeechError error) {
				// An error also clears the flag, so a failed utterance does not leave isSpeaking
				// stuck at true.
				isSpeaking=false;
				AppContext.printLog("语音播放"+isSpeaking);
				AppContext.printLog("onError"+utteranceId+"\nonError描述:"+error.description+"\nonError错误码:"+error.code);
			}

		});
		// checkResult only logs the returned code; a nonzero result does not stop the remaining
		// setup steps.
		checkResult(mSpeechSynthesizer.setAppId(getString(R.string.baidu_tts_appid)), "setAppId");
		checkResult(mSpeechSynthesizer.setApiKey(getString(R.string.baidu_tts_apikey), getString(R.string.baidu_tts_secretkey)), "setApiKey");
		mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
		// 发音人取保存的设置，无效时用 "0"
		String speak = new CollectRms(this).loadData("voicer");
		if(TextUtils.isEmpty(speak)){
			mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
		}else {
			try {
				// The parse only validates the stored string, and the original string is what gets
				// passed. For example, "3" is used as "3", while "abc" throws, falls back to "0"
				// and overwrites the stored value so later starts read "0".
				int speakInt = Integer.parseInt(speak);
				mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, speak);
			} catch (Exception e) {
				e.printStackTrace();
				mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
				new CollectRms(this).saveData("voicer","0");
			}
		}
		// Speech plays on the ring stream, so its volume follows the ringer volume rather than the
		// media volume.
		mSpeechSynthesizer.setAudioStreamType(AudioManager.STREAM_RING);
		
		checkResult(mSpeechSynthesizer.initTts(TtsMode.ONLINE), "initTts");
	}
	/**
	 * Logs the result code and the calling method name whatever the code is; it has no effect on
	 * control flow.
	 */
	private void checkResult(int result, String method) {
		printLog("error code :" + result + " method:" + method + ", 错误码文档:http://yuyin.baidu.com/docs/tts/122 ");
	}


	/**
	 * Writes to standard output, which Android routes to the system log.
	 */
	public static void printLog(String message){
		System.out.println(message);
	}


	public static AppContext getInstance() {
		return context;
	}

	/**
	 * Caches in memory and on disk and fades each image in over 1000 ms. It shows a loading
	 * placeholder while fetching and one error image for both an empty URI and a failed load.
	 */
	public DisplayImageOptions imgOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new FadeInBitmapDisplayer(1000))
				.showImageOnLoading(R.drawable.img_loading)
				.showImageForEmptyUri(R.drawable.img_error)
				.showImageOnFail(R.drawable.img_error)
				.build();
	}

	/**
	 * Uses the same loading drawable for the loading, empty-URI and failure states, with no fade.
	 */
	public DisplayImageOptions loadingImgOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.loading)
				.build();
	}

	/**
	 * Uses the background drawable for all three states and adds the same 1000 ms fade-in.
	 */
	public DisplayImageOptions themeImgOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new FadeInBitmapDisplayer(1000))
				.showImageOnLoading(R.drawable.home_backgroundpage_ic)
				.showImageForEmptyUri(R.drawable.home_backgroundpage_ic)
				.showImageOnFail(R.drawable.home_backgroundpage_ic)
				.build();
	}

	private void dexTool() {
		File dexInternalStoragePath = new File(getFilesDir(),
				"dlibs");
		dexInternalStoragePath.mkdir();
		File file = new File(dexInternalStoragePath, "libs.apk");
		File fileReleasePath = new File(dexInternalStoragePath, "opt");
		fileReleasePath.mkdir();

		try {
			InputStream is = getAssets().open("libs.apk");
			if (file.length() != is.available()) {
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			is.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		final ClassLoader loader = getClassLoader();
		ApplicationInfo applicationInfo = getApplicationInfo();

		final String nativeLibraryDir;
		if (Build.VERSION.SDK_INT > 8) {
			nativeLibraryDir = applicationInfo.nativeLibraryDir;
		} else {
			nativeLibraryDir = "/data/data/" + applicationInfo.packageName + "/lib/";
		}
		final String dexPath = file.getAbsolutePath();
		final String optimizedDirectory = fileReleasePath.getAbsolutePath();
		final ClassLoader parent = loader.getParent();
		DexClassLoader dexClassLoader = new DexClassLoader(dexPath, // String dexPath,
				optimizedDirectory,// String optimizedDirectory,
				nativeLibraryDir, // String librarySearchPath,
				parent);
		// 将加载的 dex 插入为应用 ClassLoader 的父加载器
		try {
			Field f = ClassLoader.class.getDeclaredField("parent");
			f.setAccessible(true);
			f.set(loader, dexClassLoader);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
