package cn.telvador.yuepai.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object of the backend stand-in, with a tiny reader and writer, so the server runs on a
 * plain JVM without org.json. Objects read as Json, arrays as ArrayList, whole numbers as Long.
 */
public class Json extends LinkedHashMap<String, Object> {

	public Json() {
	}

	public Json(Map<String, Object> m) {
		super(m);
	}

	public Json p(String key, Object value) {
		put(key, value);
		return this;
	}

	public String s(String key) {
		Object v = get(key);
		return v == null ? "" : v.toString();
	}

	public long n(String key, long def) {
		Object v = get(key);
		if (v instanceof Number) return ((Number) v).longValue();
		try {
			return Long.parseLong(s(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean b(String key) {
		Object v = get(key);
		return Boolean.TRUE.equals(v) || "true".equals(v) || v instanceof Number && ((Number) v).intValue() != 0;
	}

	public Json o(String key) {
		Object v = get(key);
		return v instanceof Json ? (Json) v : new Json();
	}

	@SuppressWarnings("unchecked")
	public List<Object> a(String key) {
		Object v = get(key);
		return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	static void write(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				write(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c == '\n') sb.append("\\n");
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else {
			sb.append(v);
		}
	}

	/**
	 * Malformed text raises no JSON-specific error, unlike org.json, which throws JSONException: a
	 * missing closing quote or bracket runs past the end and throws
	 * StringIndexOutOfBoundsException, a key that is not a string throws ClassCastException, and
	 * an unknown bare word throws NumberFormatException from Double.valueOf.
	 */
	public static Object parse(String text) {
		return new Reader(text).value();
	}

	private static class Reader {
		final String t;
		int i;

		Reader(String t) {
			this.t = t;
		}

		char next() {
			while (Character.isWhitespace(t.charAt(i))) i++;
			return t.charAt(i);
		}

		Object value() {
			char c = next();
			if (c == '{') {
				Json o = new Json();
				i++;
				if (next() == '}') {
					i++;
					return o;
				}
				while (true) {
					String k = (String) value();
					next();
					i++; // ':'
					o.put(k, value());
					if (next() == '}') {
						i++;
						return o;
					}
					i++; // ','
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				if (next() == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					if (next() == ']') {
						i++;
						return l;
					}
					i++;
				}
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; (c = t.charAt(i)) != '"'; i++) {
					if (c == '\\') {
						c = t.charAt(++i);
						if (c == 'u') {
							c = (char) Integer.parseInt(t.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (c == 'n') c = '\n';
						else if (c == 't') c = '\t';
						else if (c == 'r') c = '\r';
						else if (c == 'b') c = '\b';
						else if (c == 'f') c = '\f';
					}
					sb.append(c);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < t.length() && ",}] \t\r\n".indexOf(t.charAt(i)) < 0) i++;
			String w = t.substring(start, i);
			if (w.equals("true")) return true;
			if (w.equals("false")) return false;
			if (w.equals("null")) return null;
			if (w.matches("-?\\d+")) return Long.valueOf(w);
			return Double.valueOf(w);
		}
	}
}
