package com.samsung.smc.helper;

import android.content.Context;
import android.widget.Toast;

import com.samsung.smc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class UrlBuilder {
	public static String getCategoryUrl(Context context) {
		return getMidPathUrl(context) + context.getString(R.string.page_category);
	}

	public static String getChangePasswordUrl(Context context) {
		return getMidPathUrl(context) + context.getString(R.string.page_change_password);
	}

	private static String getMidPathUrl(Context context) {
		String midPath = context.getString(R.string.web_mid_path);
		String PATTERN_URL = "https://%s%s";
		return String.format(Locale.US, PATTERN_URL, getHostUrl(context), midPath);
	}

	/**
	 * Returns the six redirect resource strings in a fixed order.
	 */
	public static List<String> getRedirectUrls(Context context) {
		List<String> result = new ArrayList<String>();
		result.add(context.getString(R.string.redirect_nice_01));
		result.add(context.getString(R.string.redirect_nice_02));
		result.add(context.getString(R.string.redirect_nice_03));

		result.add(context.getString(R.string.redirect_kcb_01));
		result.add(context.getString(R.string.redirect_kcb_02));
		result.add(context.getString(R.string.redirect_kcb_03));

		return result;
	}

	public static String getHostUrl(Context context) {
		String hostUrl = context.getString(R.string.web_url);
		String port = context.getString(R.string.web_port);
		// A port of 80 is left out; any other value, for example 8443, is appended as host:8443.
		if (!"80".equals(port)) {
			hostUrl += ":" + port;
		}
		return hostUrl;
	}

	public static String getPageUrl(Context context, String page) {
		return getMidPathUrl(context) + page;
	}

	public static String getLoginUrl(Context context) {
		return getMidPathUrl(context) + context.getString(R.string.page_login);
	}

	public static String getMainUrl(Context context) {
		int resId;
		// Allowed users get page_main. Otherwise role 17 gets external_company and any other role
		// gets sales_check_list. Before parseRole runs, allowed is false and roleSeq is 0, so the
		// result is sales_check_list.
		if (UserRole.getInstance().isAllowed()) { //true
			resId = R.string.page_main;
		} else { //false
			if (UserRole.getInstance().getRoleSeq() == 17)
				resId = R.string.external_company;
			else
				resId = R.string.sales_check_list;
		}
		return getMidPathUrl(context) + context.getString(resId);
	}

	public static String getResetPasswordUrl(Context context) {
		return getMidPathUrl(context) + context.getString(R.string.page_reset_password);
	}

	public static String getUploadSignUrl(Context context) {
		String PATTERN_URL = "https://%s%s";
		String domain = context.getString(R.string.upload_url_dev);
		String uri = context.getString(R.string.api_upload_sign);

		Toast.makeText(context, "이미지 업로드 경로 : " + String.format(Locale.US, PATTERN_URL, domain, "/smc" + context.getString(R.string.api_upload)), Toast.LENGTH_LONG).show();

		return String.format(Locale.US, PATTERN_URL, domain, "/smc" + uri);
	}

	public static String getUploadUrl(Context context) {
		String PATTERN_URL = "https://%s%s";
		String domain = context.getString(R.string.upload_url_dev);
		String uri = context.getString(R.string.api_upload);

		Toast.makeText(context, "이미지 업로드 경로 : " + String.format(Locale.US, PATTERN_URL, domain, "/smc" + context.getString(R.string.api_upload)), Toast.LENGTH_LONG).show();

		return String.format(Locale.US, PATTERN_URL, domain, "/smc" + uri);
	}

	/**
	 * Returned as the raw resource string, without the host and mid-path prefix that the other
	 * page methods add.
	 */
	public static String getWelstoryEnterUrl(Context context) {
		return context.getString(R.string.page_welstory_enter);
	}
}
