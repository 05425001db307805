package com.solravik.net;

import static com.solravik.net.NetUtil.encode;

/**
 * Member requests. Every method returns the reply text (JSON) or null when the request failed.
 */
public class UserMemberNet {

	private static final String NET_URL = "http://m.api.hotels.example/members.asmx/";
	private static UserMemberNet instance = null;

	private UserMemberNet() {
	}

	public static synchronized UserMemberNet getInstance() {
		if (instance == null)
			instance = new UserMemberNet();
		return instance;
	}

	private String get(String methodAndQuery) {
		return NetUtil.getInstance().doGet(NET_URL + methodAndQuery);
	}

	public String userlogin(String account, String pwd) {
		return get("userlogin?mobile=" + encode(account) + "&pwd=" + encode(pwd));
	}

	public String addUser(String phone, String pwd) {
		return get("addUser?mobile=" + encode(phone) + "&pwd=" + encode(pwd));
	}

	/** Asks the server to send a new password to mobile by SMS. */
	public String getPwd(String mobile) {
		return get("getPwd?mobile=" + encode(mobile));
	}

	public String modUser(String restcard, String mobile, String gender, String email, String pwd) {
		return get("modUser?restcard=" + encode(restcard) + "&mobile=" + encode(mobile) + "&gender="
				+ encode(gender) + "&email=" + encode(email) + "&pwd=" + encode(pwd));
	}

	public String addComment(String orderId, String grade, String content) {
		return get("addComment?orderid=" + encode(orderId) + "&grade=" + encode(grade) + "&content="
				+ encode(content));
	}

	public String userCouponBonud(String restcard, String coupon) {
		return get("userCouponBonud?restcard=" + encode(restcard) + "&coupon=" + encode(coupon));
	}

	public String userFundsDetail(String restcard) {
		return get("userFundsDetail?restcard=" + encode(restcard));
	}

	public String usersBankDetail(String restcard) {
		return get("usersBankDetail?restcard=" + encode(restcard));
	}

	public String getUserRedList(String restCard) {
		return get("getUserRedList?restcard=" + encode(restCard));
	}

	/** Transfers the whole bonus into the balance. */
	public String usersBonusCz(String restCard) {
		return get("usersBonusCz?restcard=" + encode(restCard));
	}

	/** page is 1-based, 20 rows a page. */
	public String usersBonusDetail(String restCard, int page) {
		return get("usersBonusDetail?restcard=" + encode(restCard) + "&pageindex=" + page + "&pagesize=20");
	}

	/** pageIndex is 1-based, 20 orders a page. */
	public String getOrderInfo(String restcard, int status, int pageIndex) {
		return get("getOrderInfo?restcard=" + encode(restcard) + "&status=" + status + "&pageindex=" + pageIndex
				+ "&pagesize=20");
	}

	public String getUserPrize(String restcard) {
		return get("getUserPrize?restcard=" + encode(restcard));
	}

	/** Asks for an SMS verification code. */
	public String getMobileCode(String userPhone) {
		return get("getMobileCode?mobile=" + encode(userPhone));
	}

	/** Withdrawal request; code is the SMS code, which the server checks. */
	public String usersBankJJTxT(String restcard, String pbank, String pkhh, String pzh, String pname,
			String txamount, String paydesc, String code) {
		return get("usersBankJJTxT?restcard=" + encode(restcard) + "&pbank=" + encode(pbank) + "&pkhh="
				+ encode(pkhh) + "&pzh=" + encode(pzh) + "&pname=" + encode(pname) + "&txamount="
				+ encode(txamount) + "&paydesc=" + encode(paydesc) + "&code=" + encode(code));
	}
}
