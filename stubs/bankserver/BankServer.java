/*
 * Stand-in for the bank's payment and login servers (billing and sign-in, can't be had): an HTTP
 * server on 127.0.0.1. Payments: it keeps the orders a run makes through it (merchant, amount,
 * order no. and time, channels, cards with balances) and answers the timestamp query and each
 * "service" posted to proxy/at/proxy/Proxy/Process.json. Every payment answers unpaid (_Return
 * not 000000 with a _RejMessage, status F) unless a test's own call sets the order paid. Login
 * (under vmobile/): the timestamp, SMS (sets a JSESSIONID cookie), register (keeps the phone;
 * a kept phone gets AU0001) and login (a kept phone gets 000000 and a RanCode, others a refusal).
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import stubhttp.StubHttp;

public final class BankServer {
    private static final String OK = "000000";

    /** An order as the bank keeps it. State: P pending, S paid, F failed, C closed. */
    public static final class Order {
        final String tradeNo;
        final JSONObject info;
        final List<String[]> cards = new ArrayList<>();
        final List<String> channels;
        String state = "P";
        boolean paid;
        String billId;

        Order(String tradeNo, JSONObject info, List<String> channels) {
            this.tradeNo = tradeNo;
            this.info = info;
            this.channels = channels;
        }
    }

    private final HttpServer http;
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> authCodes = new HashMap<>();
    private final Set<String> phones = new HashSet<>();
    private final Map<String, String> ranCodes = new HashMap<>();
    private final Random random = new Random();
    private boolean acceptForProcessing;

    private BankServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BankServer start() throws IOException {
        return new BankServer();
    }

    public void stop() {
        http.stop(0);
    }

    /** What CCBuildConfig.SVC_URL is set to. */
    public String payUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** What login.CCConstants.SVC_URL is set to. */
    public String loginUrl() {
        return payUrl() + "vmobile";
    }

    // ---- what a run sets up and reads ----

    /** An order; channels as the cashier lists them, e.g. BANK, ALPA, WECH, UNPY. */
    public synchronized void addOrder(String tradeNo, String merName, String amount, String orderNo,
            String orderTime, String... channels) {
        try {
            JSONObject info = new JSONObject().put("MerName", merName).put("MerOrderAmount", amount)
                    .put("MerOrderNo", orderNo).put("MerOrderTime", orderTime).put("OrderSubject", "订单支付");
            orders.put(tradeNo, new Order(tradeNo, info, Arrays.asList(channels)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A card of the order's payer: its number, how it is shown, its balance. */
    public synchronized void addCard(String tradeNo, String acNo, String shown, String balance) {
        orders.get(tradeNo).cards.add(new String[] {acNo, shown, balance});
    }

    /** For tests only: the order's payment goes through. */
    public synchronized void setPaidForTest(String tradeNo) {
        orders.get(tradeNo).paid = true;
    }

    /** Card payments are taken for processing (then fail) instead of being refused at once. */
    public synchronized void setAcceptForProcessing(boolean accept) {
        acceptForProcessing = accept;
    }

    public synchronized String state(String tradeNo) {
        return orders.get(tradeNo).state;
    }

    /** The SMS code last sent to a phone. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized boolean isRegistered(String phone) {
        return phones.contains(phone);
    }

    /** The RanCode the last login of a phone got. */
    public synchronized String ranCode(String phone) {
        return ranCodes.get(phone);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubHttp.params(ex);
        try {
            JSONObject answer;
            if (path.endsWith("/at/plugins/Timestamp/Query.json")) {
                answer = ok().put("_content", new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()));
            } else if (path.endsWith("/at/proxy/Proxy/Process.json")) {
                answer = service(p);
            } else if (path.endsWith("/at/common/sendSms/Process.json")) {
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
                answer = sendSms(p.get("MobilePhone"));
            } else if (path.endsWith("/at/auth/register/Process.json")) {
                if (!"POST".equals(ex.getRequestMethod())) { // a password stays out of the URL
                    StubHttp.send(ex, 405, "text/plain", new byte[0]);
                    return;
                }
                answer = register(p.get("MobilePhone"));
            } else if (path.endsWith("/at/auth/login/Process.json")) {
                answer = login(p.get("Id"), p.get("Password"));
            } else {
                StubHttp.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StubHttp.sendJson(ex, answer.toString());
        } catch (JSONException e) {
            StubHttp.send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("_Return", OK);
    }

    private static JSONObject reject(String code, String message) throws JSONException {
        return new JSONObject().put("_Return", code).put("_RejCode", code).put("_RejMessage", message);
    }

    private synchronized JSONObject service(Map<String, String> p) throws JSONException {
        String service = String.valueOf(p.get("service"));
        if (service.equals("CheckStandNotifyOrderQryService")) {
            for (Order o : orders.values()) {
                if (p.get("TradeNo") != null && p.get("TradeNo").equals(o.billId)) {
                    return ok().put("OrderSubject", o.state.equals("S") ? "S" : "F");
                }
            }
            return reject("OR0001", "订单不存在");
        }
        Order order = orders.get(p.get("TradeNo"));
        if (order == null) {
            return reject("OR0001", "订单不存在");
        }
        switch (service) {
        case "CheckStandTmpOrderQryService":
            JSONArray cards = new JSONArray();
            for (String[] card : order.cards) {
                cards.put(new JSONObject().put("AcNo", card[0]).put("value", card[1]).put("AvailBal", card[2]));
            }
            return new JSONObject(order.info.toString()).put("_Return", OK)
                    .put("PayChannelList", new JSONArray(order.channels)).put("AcNoList", cards);
        case "CheckStandOrderStateCheckStateService":
            return ok().put("OrderState", order.state);
        case "CheckStandOrderCloseService":
            order.state = "C";
            return ok();
        case "CheckStandAlipayAppPayService":
        case "CheckStandWechatAppPayService":
        case "UnionAppPayService":
            if (!order.state.equals("P")) {
                return reject("OR0002", "订单已关闭或已支付");
            }
            return ok().put("PrePay", prePay(service, order));
        case "CheckStandSendSmsService":
            return sendSms(p.get("MobileNo"));
        case "CheckStandPayVerifyService":
            String code = smsCodes.get(p.get("MobileNo"));
            if (code == null || !code.equals(p.get("MobileToken"))) {
                return reject("PV0001", "短信验证码错误");
            }
            String authCode = UUID.randomUUID().toString().replace("-", "");
            authCodes.put(authCode, p.get("AcctNo"));
            return ok().put("AuthCode", authCode);
        case "CheckStandBankPayService":
            return bankPay(order, p);
        default:
            return reject("SV0001", "不支持的服务");
        }
    }

    private static Object prePay(String service, Order order) throws JSONException {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        if (service.equals("CheckStandWechatAppPayService")) {
            return new JSONObject().put("appid", "wx0000000000000000").put("partnerid", "1900000109")
                    .put("prepayid", "wx" + order.tradeNo).put("noncestr", nonce)
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("package", "Sign=WXPay").put("sign", nonce.toUpperCase(Locale.ROOT));
        }
        if (service.equals("UnionAppPayService")) {
            return "tn" + order.tradeNo;
        }
        return "app_id=2021000000000000&out_trade_no=" + order.tradeNo + "&total_amount="
                + order.info.getString("MerOrderAmount") + "&sign=" + nonce;
    }

    /** Needs a PIN and either a card of the order or an AuthCode from the SMS check. */
    private JSONObject bankPay(Order order, Map<String, String> p) throws JSONException {
        String card = p.get("AuthCode") != null ? authCodes.get(p.get("AuthCode")) : p.get("AcctNo");
        if (card == null || p.get("TrsPassword") == null || p.get("TrsPassword").isEmpty()) {
            return reject("BP0001", "支付信息不完整");
        }
        if (!order.state.equals("P")) {
            return reject("OR0002", "订单已关闭或已支付");
        }
        order.billId = "BI" + order.tradeNo;
        if (order.paid) {
            order.state = "S";
            return ok().put("BiId", order.billId);
        }
        order.state = "F";
        return acceptForProcessing ? ok().put("BiId", order.billId) : reject("BP0051", "支付失败：银行拒绝交易");
    }

    private synchronized JSONObject sendSms(String phone) throws JSONException {
        if (phone == null || phone.isEmpty()) {
            return reject("SM0001", "手机号不能为空");
        }
        smsCodes.put(phone, String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)));
        return ok();
    }

    private synchronized JSONObject register(String phone) throws JSONException {
        if (phone == null || phone.isEmpty()) {
            return reject("AU0002", "手机号不能为空");
        }
        if (!phones.add(phone)) {
            return reject("AU0001", "该手机号已注册，请直接登录");
        }
        return ok();
    }

    private synchronized JSONObject login(String phone, String password) throws JSONException {
        if (phone == null || !phones.contains(phone) || password == null || password.isEmpty()) {
            return reject("LG0001", "用户名或密码错误");
        }
        String ranCode = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        ranCodes.put(phone, ranCode);
        return ok().put("result", new JSONObject().put("RanCode", ranCode));
    }
}
