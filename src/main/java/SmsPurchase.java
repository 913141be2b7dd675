/*
 * Builds and sends SMS purchase requests for numbered offers and records which offers were bought.
 * getMessageText maps an offer id to a description and, as a side effect, fills the static
 * messageLevel, priceCode, rewardKind and itemCode fields. sendPurchaseSms reads those fields
 * right after that call, so the two must stay in that order. Purchase state lives in static
 * booleans set by setPurchaseFlag and read by getPurchaseFlag. retrySendSms sends a text message
 * directly over a MessageConnection and reuses the stored priceCode.
 */
import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsPurchase {
	private static String lastText = null;

	private static String lastAddress = null;

	/**
	 * Incremented on every retrySendSms call, including each nested call.
	 */
	private static int retryCount = 0;

	public static int lastStatus = -1;

	static boolean purchasedSet0 = false;

	static boolean purchasedSet4 = false;

	static boolean purchasedSet7 = false;

	static boolean purchasedSet7Flag = false;

	static boolean purchasedSet8 = false;

	static boolean purchasedSet10 = false;

	static boolean purchasedSet9 = false;

	static boolean purchasedSet12 = false;

	static int smsTypeCode = 0;

	static int unusedCounter = 0;

	private static int messageLevel;

	private static String priceCode;

	private static String itemCode;

	private static int rewardKind;

	static boolean unusedFlag = false;

	/**
	 * Ids 0 to 12 give message level 2 and id 13 gives 4. Any other id changes no static field and
	 * returns an empty string. Id 6 leaves itemCode unchanged, and ids 8 to 12 leave both
	 * rewardKind and itemCode unchanged, so those fields keep the previous call's values. Example:
	 * id 0 yields priceCode "06", rewardKind 3 and itemCode "02".
	 */
	public static String getMessageText(int id) {
		switch (id) {
		case 3:
		case 2:
		case 1:
		case 0:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			messageLevel = 2;
			break;

		case 13:
			messageLevel = 4;
			break;

		}
		StringBuffer stringbuffer = new StringBuffer();
		switch (id) {
		case 0:
			stringbuffer.append("立刻获得20000金币，让您在游戏中不再为购买发愁，");
			priceCode = "06";
			rewardKind = 3;
			itemCode = "02";
			break;

		case 1:
			stringbuffer.append("等级立刻提升5级，并获得2000金币，让您等级狂飞，欲罢不能，");
			priceCode = "15";
			rewardKind = 1;
			itemCode = "03";
			break;

		case 2:
			stringbuffer.append("获得魂魄1000个，并赠送2000金币，");
			priceCode = "03";
			rewardKind = 1;
			itemCode = "08";
			break;

		case 3:
			// The text for offer 3 depends on the current game part.
			if (GameProgress.partIndex == 0)
				stringbuffer.append("购买上古鬼璃套装，");
			else
				stringbuffer
						.append(
								"购买上古神器下部，“紫霜战甲”、“紫霜战靴”、“封魔镜”，让您风生水起，一往无前");
			priceCode = "04";
			rewardKind = 1;
			itemCode = "04";
			break;

		case 4:
			stringbuffer.append("购置夜魂刺客团木鸢飞行装置，可无视障碍，并能攻击到飞行单位，");
			priceCode = "10";
			rewardKind = 1;
			itemCode = "05";
			break;

		case 5:
			stringbuffer.append("满血满魔原地复活，并瞬间秒杀敌人，同时角色提升一级，让您轻松过关，");
			priceCode = "02";
			rewardKind = 1;
			itemCode = "06";
			break;

		case 6:
			stringbuffer.append("购买技能点【5点】并获得2000金币，让您不在为技能点限制所担忧，");
			priceCode = "03";
			rewardKind = 1;
			break;

		case 7:
			stringbuffer
					.append(
							"危难时刻，怨恨激发魔剑封印的黑魁拔，出卖灵魂的惊雷，能否从赵高手中拿到五灵石，救回阿若，继续下面精彩剧情，更多精彩体验等着你，");
			priceCode = "01";
			rewardKind = 2;
			itemCode = "07";
			break;

		case 8:
			stringbuffer.append("开启之后所有剧情");
			priceCode = "22";
			break;

		case 9:
			stringbuffer.append("开启等级上限");
			priceCode = "11";
			break;

		case 10:
			stringbuffer
					.append(
							"上古神器之一“虎魄”，乃是和“屠龙”齐名，常有“屠龙者——霸，虎魄者——仁，得一者而勇称王”，购买“虎魄”");
			priceCode = "04";
			break;

		case 11:
			stringbuffer.append("获得四种灵石各三个，并赠送四种强化石各一个，");
			priceCode = "04";
			break;

		case 12:
			stringbuffer.append("所有武器的强化成功率提高20%，助你打造神兵利器，");
			priceCode = "10";
			break;

		case 13:
			stringbuffer.append("购买超值大礼包，内含金钱30000，魂魄800，等级提升5级，");
			priceCode = "03";
			rewardKind = 0;
			itemCode = "01";
			break;
		}
		return stringbuffer.toString();
	}

	public static boolean sendPurchaseSms(int id) {
		boolean rslt = false;
		String msgText = getMessageText(id);
		String feeMode = GameView.canvas.midlet.getAppProperty("FeeMode");
		// Extra text is added only in fee mode "1" with rewardKind 1, the only assigned kind not
		// excluded here.
		if ((feeMode.equals("1"))
				&& (rewardKind != 0))
			if ((rewardKind != 2)
					&& (rewardKind != 3))
				msgText = msgText + "购买此特殊技能,";
		// SmsBilling receives the reward kind and an order code before payment is requested, for
		// example "06 02" for offer 0.
		SmsBilling.rewardType = rewardKind;
		SmsBilling.orderCode = priceCode + " " + itemCode;
		rslt = SmsBilling.requestPayment(GameView.canvas.midlet, GameView.canvas, msgText, messageLevel, 0,
				GameCanvas.gameName + "sms", "##" + priceCode + GameCanvas.logoName);
		return rslt;
	}

	/**
	 * Only ids 0, 4, 7, 8, 9, 10 and 12 are tracked; other ids are ignored here and read as false
	 * by getPurchaseFlag. Id 7 maps to purchasedSet7Flag, not purchasedSet7.
	 */
	public static void setPurchaseFlag(int id) {
		switch (id) {
		case 0:
			purchasedSet0 = true;
			break;
		case 4:
			purchasedSet4 = true;
			break;
		case 7:
			purchasedSet7Flag = true;
			break;
		case 8:
			purchasedSet8 = true;
			break;
		case 9:
			purchasedSet9 = true;
			break;
		case 10:
			purchasedSet10 = true;
			break;
		case 12:
			purchasedSet12 = true;
			break;
		}
	}

	public static boolean getPurchaseFlag(int id) {
		boolean result = false;
		switch (id) {
		case 0:
			result = purchasedSet0;
			break;
		case 4:
			result = purchasedSet4;
			break;
		case 7:
			result = purchasedSet7Flag;
			break;
		case 8:
			result = purchasedSet8;
			break;
		case 9:
			result = purchasedSet9;
			break;
		case 10:
			result = purchasedSet10;
			break;
		case 12:
			result = purchasedSet12;
			break;
		}
		return result;
	}

	public static boolean retrySendSms() {
		boolean sendOK = true;
		MessageConnection conn = null;
		String sms = null;
		if (GameCanvas.controlHint)
			sms = lastText + "##" + priceCode + GameCanvas.logoName;
		retryCount++;
		try {
			String address = "sms://" + lastAddress;
			conn = (MessageConnection) Connector.open(address);
			// When newMessage returns null, the method starts over recursively, opening a fresh
			// connection and counting another retry.
			if (conn.newMessage(MessageConnection.TEXT_MESSAGE) == null)
				return retrySendSms();
			TextMessage message = (TextMessage) conn
					.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress(address);
			message.setPayloadText("" + sms);
			conn.send(message);
		} catch (IOException ioexception) {
			sendOK = false;
		} catch (Throwable throwable) {
			sendOK = false;
		}
		// If the open failed, leaving conn null, or if close fails, the method returns false
		// whatever the send result.
		if (conn != null)
			try {
				conn.close();
			} catch (Exception e) {
				return false;
			}
		else
			return false;
		try {
			// Waits one second after a successful close before reporting the send result.
			Thread.sleep(1000L);
		} catch (InterruptedException interruptedexception) {
		}
		return sendOK;
	}
}
