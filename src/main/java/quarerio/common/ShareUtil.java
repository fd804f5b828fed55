/*
 * Sends a title, text, link and image to sharing platforms through ShareSDK. showShare does this
 * through the one-key share menu, while shareWeixin and shareEmail share straight to one platform
 * with no menu. The direct methods initialise ShareSDK with the application context themselves, so
 * they need no earlier showShare call. All three fill the same site fields and link, and the
 * direct ones use the webpage share type.
 */
package quarerio.common;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatHelper;

import com.galtavio.utils.LogFileUtil;

import java.util.HashMap;

import quarerio.base.AppContext;

/**
 * share sdk utils
 * 
 */
public class ShareUtil {

	/**
	 * types filters which platforms appear in the menu. With null, every platform the menu offers
	 * is shown; otherwise each of the seven platforms below whose keyword is absent from types is
	 * hidden.
	 */
	public static void showShare(Context context, String title,String content, String linkUrl, String imageUrl,String types) {

		OnekeyShare oks = new OnekeyShare();

		// 隐藏 types 中未列出的平台
		if (types != null) {
			// Matching is by substring, so types "wechatTimeline" also passes this check and
			// leaves both Wechat and WechatMoments visible.
			if (!types.contains("wechat"))
				oks.addHiddenPlatform(Wechat.NAME);
			if (!types.contains("wechatTimeline"))
				oks.addHiddenPlatform(WechatMoments.NAME);
			if (!types.contains("qq"))
				oks.addHiddenPlatform(QQ.NAME);
			if (!types.contains("email"))
				oks.addHiddenPlatform(Email.NAME);
			if (!types.contains("qzone"))
				oks.addHiddenPlatform(QZone.NAME);
			if (!types.contains("sinaweibo"))
				oks.addHiddenPlatform(SinaWeibo.NAME);
			if (!types.contains("shortmessage"))
				oks.addHiddenPlatform(ShortMessage.NAME);
		}

		// 在自动授权时禁用SSO方式
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle(title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(linkUrl);

		// linkUrl is set both as the title link and as the shared URL, so a platform that reads
		// either field opens the same page.
		oks.setText(content);
		oks.setImageUrl(imageUrl);
		oks.setUrl(linkUrl);

		// site是分享此内容的网站名称
		oks.setSite("share-site.example");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://share-site.example");

		// 启动分享GUI
		oks.show(context);
	}
	
	/**
	 * Shares to the Wechat platform as a webpage without showing a menu. Every listener callback
	 * is empty, so the caller learns nothing of success, failure or cancel.
	 */
	public static void shareWeixin(String title,String content,String linkUrl,String imageUrl){
		
		ShareSDK.initSDK(AppContext.getAppContext());
		
		// The variable is typed as the helper's ShareParams but holds a Wechat.ShareParams, which
		// is what the Wechat platform object receives below.
		WechatHelper.ShareParams sp = new Wechat.ShareParams();
		sp.setTitle(title);
		sp.setTitleUrl(linkUrl);

		sp.setText(content);
		sp.setImageUrl(imageUrl);
		// site是分享此内容的网站名称
		sp.setSite("share-site.example");
		// siteUrl是分享此内容的网站地址
		sp.setSiteUrl("http://share-site.example");
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		wechat.SSOSetting(false);
		wechat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {

			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {

			}
		});

		// 执行图文分享
		wechat.share(sp);
	}
	
	/**
	 * Follows the same steps as shareWeixin, but for the Email platform. The only outcome handled
	 * is an error, whose message goes to a log file through LogFileUtil.
	 */
	public static void shareEmail(String title,String content,String linkUrl,String imageUrl){
		
		ShareSDK.initSDK(AppContext.getAppContext());
		
		Email.ShareParams sp = new Email.ShareParams();
		sp.setTitle(title);
		sp.setTitleUrl(linkUrl);

		sp.setText(content);
		sp.setImageUrl(imageUrl);
		// site是分享此内容的网站名称
		sp.setSite("share-site.example");
		// siteUrl是分享此内容的网站地址
		sp.setSiteUrl("http://share-site.example");
		sp.setShareType(Platform.SHARE_WEBPAGE);

		Platform email = ShareSDK.getPlatform(Email.NAME);
		email.SSOSetting(false);
		email.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				LogFileUtil.writeTxtFile(arg2.getMessage(), "hhhhhhhh.txt");
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {

			}
		});

		// 执行图文分享
		email.share(sp);
		
	}
	

}
