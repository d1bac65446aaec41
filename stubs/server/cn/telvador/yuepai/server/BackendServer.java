package cn.telvador.yuepai.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The backend stand-in: one JSON POST endpoint that acts on "cmd", with all state in
 * memory. Uploaded images are served by GET under /images/, and the Weibo status upload that
 * postThird sends is kept (getWeiboStatuses) and answered with the new status. Settings come from
 * stubs/server/settings.json, read relative to the working directory (the project root). Every
 * reply is a JSON object.
 */
public class BackendServer {

	static final List<String> OPEN = Arrays.asList("WAIT_SELLER_CONFIRM_ORDER", "WAIT_BUYER_PAY", "WAIT_SELLER_SERVICE_GOODS");
	static final List<String> ITEM_KEYS = Arrays.asList("title", "category", "price", "price_unit", "description",
			"num_taken_photos", "num_processed_photos", "service_time", "styles", "is_providing_original", "is_providing_frame",
			"frame_info", "is_providing_album", "album_info", "is_providing_makeup", "is_providing_costume", "costume_info",
			"num_taken_positions", "service_on", "num_inventory", "days_pre_order");

	private final Json settings;
	private HttpServer http;
	private String base;
	private long seq;
	private final Random random = new Random();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, Json> users = new LinkedHashMap<String, Json>(), items = new LinkedHashMap<String, Json>(),
			works = new LinkedHashMap<String, Json>(), reviews = new LinkedHashMap<String, Json>(),
			orders = new LinkedHashMap<String, Json>(), channels = new LinkedHashMap<String, Json>();
	private final Map<String, String> tokens = new HashMap<String, String>(), sso = new HashMap<String, String>(),
			codes = new HashMap<String, String>();
	private final Map<String, Object> devices = new HashMap<String, Object>();
	private final Map<String, Long> unread = new HashMap<String, Long>(); // "channel:user" -> count
	private final Set<String> likes = new HashSet<String>(), follows = new LinkedHashSet<String>(); // "work:user", "user:photographer"
	private final List<Json> banners = new ArrayList<Json>(), ims = new ArrayList<Json>(), notices = new ArrayList<Json>(),
			reports = new ArrayList<Json>();
	private final List<String> statuses = new ArrayList<String>(); // Weibo statuses posted
	private Json system; // the sender of system notices
	private String defaultAvatar;
	private Json me; // the requester of the command being run
	private String token;

	public BackendServer() throws IOException {
		settings = (Json) Json.parse(new String(Files.readAllBytes(Paths.get("stubs/server/settings.json")), StandardCharsets.UTF_8));
	}

	/** Listens on 127.0.0.1:port (0 = a free port); seeds the data on the first start. */
	public synchronized BackendServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
		http.start();
		base = "http://127.0.0.1:" + getPort() + "/";
		if (system == null) seed();
		return this;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The address to post to, e.g. http://127.0.0.1:8080/ */
	public String getUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	/** The last verification code sent to this mobile number, or null. */
	public synchronized String getVerificationCode(String mobile) {
		return codes.get(mobile);
	}

	/** The texts of the Weibo statuses posted through the upload, oldest first. */
	public synchronized List<String> getWeiboStatuses() {
		return new ArrayList<String>(statuses);
	}

	/** The ids of the works reported, oldest first. */
	public synchronized List<String> getReports() {
		return reports.stream().map(r -> r.s("work_id")).collect(Collectors.toList());
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Yuepai backend stand-in listening at " + server.getUrl());
	}

	private void exchange(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = read(ex.getRequestBody()), out;
		String type = "application/json; charset=utf-8";
		int status = 200;
		if (path.startsWith("/images/")) {
			synchronized (this) {
				out = images.get(path.substring(8).replaceAll("-(thumbnail|small|medium|large)$", ""));
			}
			if (out != null) type = "image/jpeg";
			else {
				status = 404;
				out = error(404, "图片不存在").toString().getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.endsWith("/statuses/upload.json")) {
			out = upload(new String(body, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
		} else {
			out = handle(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Weibo statuses/upload: keeps the multipart "status" text; Weibo refuses a post without one. */
	private synchronized Json upload(String body) {
		// Only the multipart "status" text is read. The access token and the picture part are
		// never checked, whereas Weibo's statuses/upload refuses a request that lacks a valid
		// access token or a pic.
		Matcher m = Pattern.compile("name=\"status\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
		if (!m.find() || m.group(1).isEmpty())
			return new Json().p("error", "miss required parameter (status)").p("error_code", 10016);
		statuses.add(m.group(1));
		return new Json().p("id", System.currentTimeMillis()).p("created_at", now()).p("text", m.group(1));
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/** Runs one request body (a JSON object with "cmd") and returns the JSON reply. */
	public synchronized String handle(String body) {
		try {
			return run((Json) Json.parse(body)).toString();
		} catch (Fail f) {
			return error(f.code, f.getMessage()).toString();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return error(400, "请求有误：" + e).toString();
		}
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static Json error(int code, String message) {
		return new Json().p("error", code == 104 ? "invalid_token" : "failed").p("error_code", code).p("message", message);
	}

	static Json ok(boolean result) {
		return new Json().p("result", result);
	}

	private Json run(Json b) {
		token = b.s("access_token").isEmpty() ? b.s("caccess_token") : b.s("access_token");
		me = users.get(tokens.get(token));
		return command(b.s("cmd"), b);
	}

	private Json login() {
		if (me == null) throw new Fail(104, "请先登录");
		return me;
	}

	private static Json find(Map<String, Json> map, String id) {
		Json x = map.get(id);
		if (x == null) throw new Fail(404, "内容不存在或已删除");
		return x;
	}

	private Json mine(Map<String, Json> map, String id) {
		Json x = find(map, id);
		if (!x.s("user_id").equals(login().s("id"))) throw new Fail(403, "无权操作");
		return x;
	}

	private String id() {
		return String.valueOf(++seq);
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f.format(new Date());
	}

	private String image(byte[] bytes) {
		String id = id();
		images.put(id, bytes);
		return base + "images/" + id;
	}

	private String image(String base64) {
		int at = base64.indexOf("base64,");
		return image(Base64.getMimeDecoder().decode(at < 0 ? base64 : base64.substring(at + 7)));
	}

	static List<Json> newest(Iterable<Json> all, Predicate<Json> p) {
		List<Json> l = new ArrayList<Json>();
		for (Json x : all) if (p.test(x)) l.add(x);
		Collections.reverse(l);
		return l;
	}

	static Json paged(Json b, String key, List<Json> all, Function<Json, Object> f) {
		int page = (int) Math.max(1, b.n("page", 1)), limit = (int) b.n("limit", 10);
		if (limit <= 0) limit = 10;
		int from = Math.min((page - 1) * limit, all.size()), to = Math.min(from + limit, all.size());
		return new Json().p(key, all.subList(from, to).stream().map(f).collect(Collectors.toList())).p("next_page", to < all.size() ? page + 1 : -1);
	}

	private Json command(String cmd, Json b) {
		switch (cmd) {
		// users
		case "login_with_sso": {
			Json o = b.o("oauth");
			String key = o.s("type") + ":" + o.s("uid"), uid = o.s("uid");
			Json u = users.get(sso.get(key));
			if (u == null) {
				u = newUser(("qq".equals(o.s("type")) ? "QQ用户" : "微博用户") + uid.substring(Math.max(0, uid.length() - 4)), defaultAvatar);
				sso.put(key, u.s("id"));
			}
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.put(t, u.s("id"));
			if (b.containsKey("device_info")) devices.put(u.s("id"), b.get("device_info"));
			me = u;
			return new Json().p("user", user(u)).p("token", new Json().p("access_token", t).p("zone", 8)
					.p("expires_on", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 24 * 3600)));
		}
		case "logout_user":
			if (me != null) {
				tokens.remove(token);
				devices.remove(me.s("id"));
			}
			return ok(true);
		case "get_user":
			login();
			return user(b.s("user_id").isEmpty() ? me : find(users, b.s("user_id")));
		case "register_device":
			devices.put(login().s("id"), b.get("device_info"));
			return ok(true);
		case "set_user_role": {
			Json u = login();
			String role = b.s("role");
			if (!role.equals("User") && !role.equals("Photographer")) throw new Fail(400, "身份有误");
			u.p("user_type", role).p("first_login", false);
			if (role.equals("Photographer") && !u.s("state").equals("Certified")) u.p("state", "Uncertified");
			return ok(true);
		}
		case "apply_photographer": {
			Json u = login();
			u.p("user_type", "Photographer").p("first_login", false);
			for (String k : new String[] { "realname", "gender", "location", "telephone", "description" })
				if (b.containsKey(k)) u.p(k, b.s(k));
			if (b.containsKey("image_base64")) u.p("certificate", image(b.s("image_base64")));
			for (Object w : b.a("works_base64"))
				if (w != null && !w.equals("")) setWork(newWork(u), new Json().p("image_base64", w));
			for (Json inviter : users.values())
				if (inviter != u && !b.s("join_code").isEmpty() && inviter.s("invite_code").equals(b.s("join_code"))) {
					inviter.p("credit", inviter.n("credit", 0) + 10);
					notice(inviter, u, 103, u.s("nickname") + " 接受您的邀请加入了约拍", new Json().p("user_id", u.s("id")));
				}
			u.p("state", "Certified"); // no one to review it: certified at once
			notice(u, system, 101, "恭喜，您的摄影师认证已通过审核", new Json().p("url", settings.o("main").s("home_url")));
			return user(u);
		}
		case "modify_user":
			login().p("avatar", image(b.s("avatar_base64")));
			return user(me);
		case "modify_photographer": {
			Json u = login();
			if (b.containsKey("avatar_base64")) u.p("avatar", image(b.s("avatar_base64")));
			for (String k : new String[] { "nickname", "telephone", "description" })
				if (b.containsKey(k)) u.p(k, b.s(k));
			if (b.containsKey("location") && !b.s("location").equals("所在城市")) u.p("location", b.s("location"));
			if (b.containsKey("show_realname")) u.p("show_realname", b.b("show_realname"));
			return user(u);
		}
		case "get_system_settings": {
			List<Object> counts = new ArrayList<Object>();
			for (Object loc : settings.o("main").a("available_locations"))
				counts.add(new Json().p("location", loc).p("num_photographers",
						users.values().stream().filter(u -> certified(u) && u.s("location").equals(loc)).count()));
			settings.o("main").p("available_locations_0", counts);
			return settings;
		}
		// photographers
		case "list_photographers": {
			String label = b.s("label").equals("全部") ? "" : b.s("label");
			Json r = paged(b, "photographers", new ArrayList<Json>(users.values()).stream().filter(u -> certified(u)
					&& (label.isEmpty() || labels(u).contains(label)) && u.s("nickname").contains(b.s("nickname"))
					&& u.s("location").contains(b.s("location"))
					&& (b.s("category").isEmpty() && b.s("range").isEmpty()
							|| itemsOf(u.s("id")).stream().anyMatch(i -> (b.s("category").isEmpty() || i.s("category").equals(b.s("category"))) && inRange(i, b.s("range")))))
					.collect(Collectors.toList()), this::user);
			if (b.b("banner")) r.p("banners", banners);
			return r;
		}
		case "get_photographer": {
			Json p = b.containsKey("photographer_id") ? find(users, b.s("photographer_id")) : login();
			return user(p).p("items", itemsOf(p.s("id")).stream().map(this::item).collect(Collectors.toList()));
		}
		// items
		case "list_items": {
			String label = b.s("label").equals("全部") ? "" : b.s("label");
			return paged(b, "items", newest(items.values(), i -> (label.isEmpty() || i.s("category").equals(label) || i.a("styles").contains(label))
					&& i.s("title").contains(b.s("title")) && (b.s("category").isEmpty() || i.s("category").equals(b.s("category")))
					&& users.get(i.s("user_id")).s("location").contains(b.s("location")) && inRange(i, b.s("range"))), this::item);
		}
		case "get_items":
			return paged(b, "items", newest(items.values(), i -> i.s("user_id").equals(login().s("id"))), this::item);
		case "get_item":
			return item(find(items, b.s("item_id")));
		case "add_item":
		case "modify_item": {
			if (!b.s("item_id").isEmpty()) {
				setItem(mine(items, b.s("item_id")), b);
				return ok(true);
			}
			Json i = new Json().p("id", id()).p("user_id", login().s("id")).p("samples", new ArrayList<Object>()).p("num_sold", 0).p("created_at", now());
			setItem(i, b);
			for (Object s : b.a("samples_base64"))
				if (s != null && !s.equals("")) addSample(i, (String) s);
			items.put(i.s("id"), i);
			return item(i);
		}
		case "delete_item":
			items.remove(mine(items, b.s("item_id")).s("id"));
			return ok(true);
		case "add_sample":
			return addSample(mine(items, b.s("item_id")), b.s("image_base64"));
		case "delete_sample":
			for (Json i : items.values())
				for (Object s : i.a("samples"))
					if (((Json) s).s("id").equals(b.s("sample_id"))) {
						mine(items, i.s("id")).a("samples").remove(s);
						cover(i);
						return ok(true);
					}
			throw new Fail(404, "图片不存在");
		// works
		case "list_works": {
			String owner = b.containsKey("photographer_id") ? b.s("photographer_id") : login().s("id");
			return paged(b, "works", worksOf(owner), this::work);
		}
		case "add_work":
			return work(setWork(newWork(login()), b));
		case "modify_work":
			setWork(mine(works, b.s("work_id")), b);
			return ok(true);
		case "delete_work": {
			Json w = mine(works, b.s("work_id"));
			works.remove(w.s("id"));
			reviews.values().removeIf(r -> r.s("work_id").equals(w.s("id")));
			likes.removeIf(l -> l.startsWith(w.s("id") + ":"));
			return ok(true);
		}
		case "like_work": {
			Json w = find(works, b.s("work_id"));
			if (!likes.add(w.s("id") + ":" + login().s("id"))) return ok(false);
			w.p("num_likes", w.n("num_likes", 0) + 1);
			notice(users.get(w.s("user_id")), me, 105, me.s("nickname") + " 喜欢了您的作品", new Json().p("work_id", w.s("id")));
			return ok(true);
		}
		case "report_abuse":
			reports.add(new Json().p("work_id", find(works, b.s("work_id")).s("id")).p("user_id", me == null ? "" : me.s("id")).p("created_at", now()));
			return ok(true);
		// reviews
		case "list_reviews":
			return paged(b, "reviews", newest(reviews.values(), r -> r.s("work_id").equals(b.s("work_id"))), this::review);
		case "add_review":
			return review(addReview(find(works, b.s("work_id")), null, b.s("text")));
		case "reply_review": {
			Json to = find(reviews, b.s("review_id"));
			return review(addReview(find(works, to.s("work_id")), to, b.s("text")));
		}
		case "delete_review": {
			Json r = mine(reviews, b.s("review_id"));
			reviews.remove(r.s("id"));
			Json w = works.get(r.s("work_id"));
			w.p("num_reviews", w.n("num_reviews", 1) - 1);
			return ok(true);
		}
		// orders
		case "send_verification": {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(b.s("mobile"), code);
			System.out.println("[yuepai server] verification code for " + b.s("mobile") + ": " + code);
			return ok(true);
		}
		case "place_order":
			return placeOrder(login(), find(items, b.s("item_id")), b);
		case "list_orders": {
			String side = b.s("order_type").equals("received") ? "seller_id" : "buyer_id";
			return paged(b, "orders", newest(orders.values(), o -> o.s(side).equals(login().s("id"))), this::order);
		}
		case "get_order":
			return order(orderOf(b));
		case "close_order": {
			Json o = orderOf(b);
			if (!OPEN.contains(o.s("trade_state"))) throw new Fail(400, "订单当前不能取消");
			boolean seller = isSeller(o);
			o.p("trade_state", "TRADE_CLOSED").p("closed_by", seller ? "seller" : "buyer").p("closed_at", now())
					.p("close_reason", seller ? "摄影师取消了订单" : "买家取消了订单");
			Json i = items.get(o.o("item").s("id"));
			if (i != null) {
				if (i.n("num_inventory", -1) >= 0) i.p("num_inventory", i.n("num_inventory", 0) + o.n("quantity", 1));
				i.p("num_sold", i.n("num_sold", 0) - o.n("quantity", 1));
			}
			tell(o, seller ? 121 : 120, o.s("close_reason"));
			return ok(true);
		}
		case "modify_order": {
			Json o = orderOf(b);
			if (!OPEN.contains(o.s("trade_state"))) throw new Fail(400, "订单当前不能修改");
			o.p("service_date", b.s("service_date"));
			tell(o, isSeller(o) ? 115 : 114, (isSeller(o) ? "摄影师" : "买家") + "把服务日期改为" + b.s("service_date"));
			return ok(true);
		}
		case "service_order":
			move(orderOf(b), "WAIT_SELLER_SERVICE_GOODS", "WAIT_SELLER_SEND_GOODS", "serviced_at", 117, "摄影师已完成拍摄");
			return ok(true);
		case "deliver_order":
			move(orderOf(b), "WAIT_SELLER_SEND_GOODS", "WAIT_BUYER_CONFIRM_GOODS", "delivered_at", 118, "摄影师已交片，请查收");
			return ok(true);
		// messages
		case "get_instant_channels": {
			String uid = login().s("id");
			List<Object> l = new ArrayList<Object>();
			List<Json> mine = newest(notices, n -> n.s("to").equals(uid));
			if (!mine.isEmpty())
				l.add(new Json().p("id", "system").p("user", user(system)).p("status", mine.get(0).s("text")).p("updated_at", mine.get(0).s("created_at"))
						.p("num_unreads", mine.stream().filter(n -> !n.b("read")).count()).p("type", "s2p"));
			channels.values().stream().filter(c -> c.n("last", 0) > 0 && other(c) != null)
					.sorted((x, y) -> Long.compare(y.n("last", 0), x.n("last", 0))).forEach(c -> l.add(channel(c)));
			return new Json().p("channels", l);
		}
		case "get_instant_channel": {
			Json u = find(users, b.s("user_id"));
			String a = login().s("id");
			if (u == me) throw new Fail(400, "不能给自己发私信");
			for (Json c : channels.values())
				if (other(c) == u) return channel(c);
			Json c = new Json().p("id", id()).p("a", a).p("b", u.s("id")).p("updated_at", now()).p("last", 0);
			channels.put(c.s("id"), c);
			return channel(c);
		}
		case "get_instant_messages": {
			login();
			Json c = find(channels, b.s("channel_id"));
			if (other(c) == null) throw new Fail(403, "无权查看");
			unread.remove(c.s("id") + ":" + me.s("id"));
			List<Json> all = newest(ims, m -> m.s("channel_id").equals(c.s("id")));
			if (b.b("history")) return paged(b, "messages", all, this::im);
			long last = b.n("last_id", 0);
			return new Json().p("messages", all.stream().filter(m -> !m.s("user_id").equals(me.s("id")) && m.n("id", 0) > last)
					.map(this::im).collect(Collectors.toList()));
		}
		case "send_instant_message": {
			login();
			Json c = find(channels, b.s("channel_id")), to = other(c);
			if (to == null) throw new Fail(403, "无权发送");
			Json m = new Json().p("id", id()).p("channel_id", c.s("id")).p("user_id", me.s("id")).p("text", b.s("text")).p("created_at", now());
			ims.add(m);
			c.p("updated_at", m.s("created_at")).p("last", m.n("id", 0));
			unread.merge(c.s("id") + ":" + to.s("id"), 1L, Long::sum);
			return im(m);
		}
		case "list_messages": {
			String uid = login().s("id");
			return paged(b, "messages", newest(notices, n -> n.s("to").equals(uid)), n -> {
				n.p("read", true);
				return new Json().p("id", n.s("id")).p("text", n.s("text")).p("created_at", n.s("created_at"))
						.p("user", user(users.get(n.s("from")))).p("meta", n.get("meta"));
			});
		}
		// follows
		case "add_follow": {
			Json p = find(users, b.s("user_id"));
			if (p == login()) throw new Fail(400, "不能关注自己");
			if (follows.add(me.s("id") + ":" + p.s("id")))
				notice(p, me, 104, me.s("nickname") + " 关注了您", new Json().p("user_id", me.s("id")));
			return ok(true);
		}
		case "remove_follow":
			follows.remove(login().s("id") + ":" + b.s("user_id"));
			return ok(true);
		case "list_follows": {
			String prefix = login().s("id") + ":";
			return paged(b, "photographers", newest(follows.stream().filter(f -> f.startsWith(prefix))
					.map(f -> users.get(f.substring(prefix.length()))).collect(Collectors.toList()), u -> true), this::user);
		}
		default:
			throw new Fail(400, "未知的请求：" + cmd);
		}
	}

	private Json newUser(String nickname, String avatar) {
		String id = id();
		Json u = new Json().p("id", id).p("nickname", nickname).p("avatar", avatar).p("user_type", "User").p("state", "Uncertified")
				.p("credit", 0).p("first_login", true).p("invite_code", "YP" + (1000 + seq)).p("realname", "").p("show_realname", false)
				.p("gender", "M").p("location", "").p("telephone", "").p("description", "").p("created_at", now());
		users.put(id, u);
		notice(u, system, 100, "欢迎来到约拍！", new Json());
		return u;
	}

	private static boolean certified(Json u) {
		return u.s("user_type").equals("Photographer") && u.s("state").equals("Certified");
	}

	private static boolean inRange(Json item, String range) {
		if (range.isEmpty()) return true;
		String[] r = range.split("\\.\\.", -1);
		long price = item.n("price", -1);
		return price >= 0 && price >= Long.parseLong(r[0]) && (r.length < 2 || r[1].isEmpty() || price <= Long.parseLong(r[1]));
	}

	private List<Json> itemsOf(String userId) {
		return newest(items.values(), i -> i.s("user_id").equals(userId));
	}

	private List<Json> worksOf(String userId) {
		return newest(works.values(), w -> w.s("user_id").equals(userId));
	}

	/** A photographer's labels: the categories and styles of their items and works. */
	private Set<Object> labels(Json u) {
		Set<Object> s = new LinkedHashSet<Object>();
		for (Json i : itemsOf(u.s("id"))) {
			s.add(i.s("category"));
			s.addAll(i.a("styles"));
		}
		for (Json w : worksOf(u.s("id"))) {
			s.add(w.s("item_category"));
			s.addAll(w.a("labels"));
		}
		s.removeAll(Arrays.asList("", "不限"));
		return s;
	}

	private long unreads(String userId) {
		long n = notices.stream().filter(x -> x.s("to").equals(userId) && !x.b("read")).count();
		for (Map.Entry<String, Long> e : unread.entrySet())
			if (e.getKey().endsWith(":" + userId)) n += e.getValue();
		return n;
	}

	/** A user as the client reads it: the record, its counts, and for everyone the first 5 works. */
	private Json user(Json u) {
		if (u == null) return null;
		String id = u.s("id");
		List<Json> ws = worksOf(id);
		return new Json(u).p("score", u.get("credit")).p("num_unreads", unreads(id)).p("num_works", ws.size())
				.p("num_likes", ws.stream().mapToLong(w -> w.n("num_likes", 0)).sum())
				.p("num_reviews", ws.stream().mapToLong(w -> w.n("num_reviews", 0)).sum())
				.p("num_followers", follows.stream().filter(f -> f.endsWith(":" + id)).count())
				.p("is_follow", me != null && follows.contains(me.s("id") + ":" + id)).p("labels", new ArrayList<Object>(labels(u)))
				.p("works", ws.subList(0, Math.min(5, ws.size())).stream().map(this::work).collect(Collectors.toList()));
	}

	private Json item(Json i) {
		Json owner = users.get(i.s("user_id"));
		Json r = new Json(i).p("user", user(owner)).p("location", owner.s("location"));
		r.remove("user_id");
		return r;
	}

	private void setItem(Json i, Json b) {
		for (String k : ITEM_KEYS)
			if (b.containsKey(k)) i.p(k, b.get(k));
		List<Object> styles = i.a("styles");
		styles.removeAll(Arrays.asList("", "未填写"));
		i.p("styles", styles).p("updated_at", now());
	}

	private Json addSample(Json i, String base64) {
		String at = now();
		Json s = new Json().p("id", id()).p("image_base_url", image(base64)).p("created_at", at).p("updated_at", at);
		i.a("samples").add(s);
		cover(i);
		return s;
	}

	private static void cover(Json i) {
		List<Object> s = i.a("samples");
		i.p("image_base_url", s.isEmpty() ? "" : ((Json) s.get(0)).s("image_base_url"));
	}

	private Json work(Json w) {
		return new Json(w);
	}

	private Json newWork(Json owner) {
		Json w = new Json().p("id", id()).p("user_id", owner.s("id")).p("description", "").p("item_category", "")
				.p("labels", new ArrayList<Object>()).p("num_likes", 0).p("num_reviews", 0).p("created_at", now());
		works.put(w.s("id"), w);
		return w;
	}

	/** Sets a work from an add_work/modify_work body (the image is always sent, even on edit). */
	private Json setWork(Json w, Json b) {
		w.p("image_base_url", image(b.s("image_base64"))).p("updated_at", now());
		if (b.containsKey("description")) w.p("description", b.s("description"));
		if (b.containsKey("item_category")) w.p("item_category", b.s("item_category"));
		if (b.containsKey("labels")) {
			List<Object> labels = new ArrayList<Object>(b.a("labels"));
			labels.removeAll(Arrays.asList(""));
			w.p("labels", labels);
		}
		return w;
	}

	private Json addReview(Json w, Json to, String text) {
		Json r = new Json().p("id", id()).p("work_id", w.s("id")).p("user_id", login().s("id")).p("text", text).p("created_at", now());
		if (to != null) r.p("reply_to", to.s("id"));
		reviews.put(r.s("id"), r);
		w.p("num_reviews", w.n("num_reviews", 0) + 1);
		Json meta = new Json().p("work_id", w.s("id")).p("review_id", r.s("id"));
		if (to == null) notice(users.get(w.s("user_id")), me, 106, me.s("nickname") + " 评论了您的作品：" + text, meta);
		else notice(users.get(to.s("user_id")), me, 107, me.s("nickname") + " 回复了您的评论：" + text, meta);
		return r;
	}

	private Json review(Json r) {
		Json x = new Json().p("id", r.s("id")).p("text", r.s("text")).p("created_at", r.s("created_at")).p("user", user(users.get(r.s("user_id"))));
		Json to = reviews.get(r.s("reply_to"));
		if (to != null) x.p("reply_to", review(to));
		return x;
	}

	private Json placeOrder(Json buyer, Json i, Json b) {
		String code = codes.get(b.s("telephone"));
		if (code == null || !code.equals(b.s("verification_code"))) throw new Fail(400, "验证码错误");
		long inventory = i.n("num_inventory", -1), quantity = Math.max(1, b.n("quantity", 1));
		if (inventory == 0) throw new Fail(400, "该服务已约满");
		codes.remove(b.s("telephone"));
		if (inventory > 0) i.p("num_inventory", Math.max(0, inventory - quantity));
		i.p("num_sold", i.n("num_sold", 0) + quantity);
		String id = id(), at = now();
		Json o = new Json().p("id", id).p("id_str", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", seq))
				.p("name", b.s("name")).p("telephone", b.s("telephone")).p("description", b.s("description"))
				.p("service_date", b.s("service_date")).p("quantity", quantity).p("amount", (double) quantity * Math.max(0, i.n("price", 0)))
				.p("state", "Confirmed").p("trade_state", "WAIT_SELLER_SERVICE_GOODS").p("created_at", at).p("confirmed_at", at)
				.p("buyer_id", buyer.s("id")).p("seller_id", i.s("user_id")).p("item", item(i));
		orders.put(id, o);
		tell(o, 110, buyer.s("nickname") + " 预约了您的服务《" + i.s("title") + "》");
		return order(o);
	}

	/** The order named in the request, if the requester is its buyer or seller. */
	private Json orderOf(Json b) {
		Json o = find(orders, b.s("order_id"));
		String uid = login().s("id");
		if (!o.s("buyer_id").equals(uid) && !o.s("seller_id").equals(uid)) throw new Fail(403, "无权查看该订单");
		return o;
	}

	private Json order(Json o) {
		Json r = new Json(o).p("buyer", user(users.get(o.s("buyer_id")))).p("seller", user(users.get(o.s("seller_id"))));
		r.remove("buyer_id");
		r.remove("seller_id");
		return r;
	}

	private boolean isSeller(Json o) {
		return o.s("seller_id").equals(me.s("id"));
	}

	private void move(Json o, String from, String to, String stamp, int event, String text) {
		if (!isSeller(o)) throw new Fail(403, "只有摄影师可以操作");
		if (!o.s("trade_state").equals(from)) throw new Fail(400, "订单状态已变化，请刷新");
		o.p("trade_state", to).p(stamp, now());
		tell(o, event, text);
	}

	/** Posts an order notice from the requester to the other party of the order. */
	private void tell(Json o, int event, String text) {
		Json to = users.get(o.s(isSeller(o) ? "buyer_id" : "seller_id"));
		notice(to, me, event, text + "（订单" + o.s("id_str") + "）", new Json().p("order_id", o.s("id")));
	}

	private void notice(Json to, Json from, int event, String text, Json meta) {
		if (to == null || to == from || system == null) return;
		notices.add(new Json().p("id", id()).p("to", to.s("id")).p("from", (from == null ? system : from).s("id")).p("text", text)
				.p("meta", meta.p("event_code", event)).p("created_at", now()).p("read", false));
	}

	/** The requester's other party in a channel, or null if the requester is not in it. */
	private Json other(Json c) {
		String uid = me == null ? "" : me.s("id");
		return c.s("a").equals(uid) ? users.get(c.s("b")) : c.s("b").equals(uid) ? users.get(c.s("a")) : null;
	}

	private Json channel(Json c) {
		// the status is the channel's latest message, which the channel list shows
		String status = ims.stream().filter(m -> m.s("channel_id").equals(c.s("id"))).reduce((x, y) -> y).map(m -> m.s("text")).orElse("");
		return new Json().p("id", c.s("id")).p("user", user(other(c))).p("status", status).p("updated_at", c.s("updated_at"))
				.p("num_unreads", unread.getOrDefault(c.s("id") + ":" + me.s("id"), 0L)).p("type", "p2p");
	}

	private Json im(Json m) {
		return new Json().p("id", m.s("id")).p("text", m.s("text")).p("created_at", m.s("created_at"))
				.p("user", user(users.get(m.s("user_id")))).p("meta", new Json().p("event_code", 108));
	}

	// seed data, made through the commands themselves

	private static String picture(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double f = 0.55 + 0.45 * (x + y) / (w + h) + ((x / 24 + y / 24) % 2 == 0 ? 0.05 : 0);
				int r = (int) Math.min(255, (rgb >> 16 & 255) * f), g = (int) Math.min(255, (rgb >> 8 & 255) * f), bl = (int) Math.min(255, (rgb & 255) * f);
				img.setRGB(x, y, r << 16 | g << 8 | bl);
			}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", bos);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	private Json call(String token, String cmd, Json body) {
		return run(body.p("cmd", cmd).p("access_token", token));
	}

	private void seed() {
		defaultAvatar = image(picture(120, 120, 0x9e9e9e));
		system = newUser("约拍小助手", image(picture(120, 120, 0xff7043)));
		system.p("first_login", false);
		Json urls = new Json();
		int[] colors = { 0xe57373, 0x64b5f6, 0x81c784, 0xffb74d, 0xba68c8, 0x4db6ac, 0xf06292, 0x7986cb };
		int c = 0;
		for (Object cat : settings.o("main").a("item_categories"))
			urls.p(cat.toString(), image(picture(240, 160, colors[c++ % colors.length])));
		settings.o("main").p("item_category_urls", urls);
		String[][] seeds = { { "林小满", "北京", "人像", "M", "擅长自然光人像，拍出你最自在的样子。", "清新人像写真", "800" },
				{ "苏青", "上海", "婚纱", "F", "十年婚纱摄影经验，外景内景都可以。", "外景婚纱全天拍摄", "6000" },
				{ "陈默", "广州", "儿童", "M", "耐心陪孩子玩，抓拍最真实的笑容。", "儿童成长纪念照", "-1" } };
		for (int i = 0; i < seeds.length; i++) {
			String[] s = seeds[i];
			String t = call("anonymous", "login_with_sso", new Json().p("oauth", new Json().p("type", "sina").p("uid", "seed" + i)))
					.o("token").s("access_token");
			call(t, "set_user_role", new Json().p("role", "Photographer"));
			call(t, "apply_photographer", new Json().p("realname", s[0]).p("gender", s[3]).p("location", s[1]).p("telephone", "1380000000" + i)
					.p("description", s[4]).p("image_base64", picture(160, 120, 0xbdbdbd)));
			call(t, "modify_photographer", new Json().p("nickname", s[0]).p("avatar_base64", picture(120, 120, colors[(i * 3 + 4) % colors.length])));
			for (int k = 0; k < 3; k++)
				call(t, "add_work", new Json().p("image_base64", picture(480, 360, colors[(i * 3 + k) % colors.length]))
						.p("description", s[0] + "的作品" + (k + 1)).p("item_category", s[2]).p("labels", Arrays.asList(s[2], "写真")));
			call(t, "add_item", new Json().p("item_id", "").p("title", s[5]).p("category", s[2]).p("price", Long.parseLong(s[6])).p("price_unit", "次")
					.p("description", s[4]).p("num_taken_photos", 60).p("num_processed_photos", 15).p("service_time", "半天")
					.p("styles", Arrays.asList(s[2], "写真")).p("is_providing_original", 1).p("is_providing_frame", 0).p("frame_info", "")
					.p("is_providing_album", -1).p("album_info", "").p("is_providing_makeup", 1).p("is_providing_costume", 0).p("costume_info", "")
					.p("num_taken_positions", 2).p("service_on", "任意日期").p("num_inventory", -1).p("days_pre_order", 3)
					.p("samples_base64", Arrays.asList(picture(480, 360, colors[(i + 5) % colors.length]), null, picture(480, 360, colors[(i + 6) % colors.length]))));
			if (i < 2) banners.add(new Json().p("image_base_url", image(picture(640, 240, colors[(i * 2 + 1) % colors.length])))
					.p("click_url", settings.o("main").s("photographer_url") + "/" + tokens.get(t)));
		}
		me = null;
	}
}
