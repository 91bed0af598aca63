/*
 * Builds an aws4_request (Signature Version 4) Authorization header value from a method, URL,
 * content type, credentials, region, service and GMT timestamps. getAuthorizationHeader drives it:
 * it forms a canonical request from method, URL path, sorted query, canonical headers and payload
 * hash, and hashes that with SHA-256. It then wraps the hash with timestamp and credential scope
 * into a string to sign, and signs it with HMAC-SHA256 under a key derived from the secret. The
 * signed-header list and the canonical header block both test for a blank content type, so they
 * stay in step.
 */
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-instance state, because every field is a constant, so one instance can sign any
 * number of requests.
 */
public class SignedRequestsHelper {
	private static final String POST = "POST";

	private static final String GET = "GET";

	private static final String SIGNATURE = "Signature=";

	private static final String SIGNED_HEADERS = "SignedHeaders=";

	private static final String CREDENTIAL = "Credential=";

	/**
	 * The trailing semicolon lets this be put directly before HOST_X_AMZ_DATE, giving
	 * "content-type;host;x-amz-date" with the names in sorted, lower-case order.
	 */
	private static final String CONTENT_TYPE_SIGNED_HEADER = "content-type;";

	private static final String HOST_X_AMZ_DATE = "host;x-amz-date";

	private static final String CONTENT_TYPE = "content-type:";

	private static final String X_AMZ_DATE = "x-amz-date:";

	private static final String HOST = "host:";

	private static final String SHA_256 = "SHA-256";

	private static final String AWS4_REQUEST = "aws4_request";

	private static final String EMPTY = "";

	private static final String EQUALS = "=";

	private static final String AMPERSAND = "&";

	private static final String COLON = ":";

	private static final String COMMA = ",";

	private static final String SPACE = " ";

	public static final String SLASH_SEPERATOR = "/";

	public static final char NEWLINE = '\n';

	private static final String UTF8_CHARSET = "UTF-8";

	private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

	private static final String DATE_FORMAT = "yyyyMMdd";

	/**
	 * Produces the x-amz-date form, with literal T and Z around the time; its first eight
	 * characters match DATE_FORMAT, which datestamp(String) relies on.
	 */
	public static final String TIME_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

	/**
	 * Every format and parse uses GMT, so the date in the credential scope and the timestamp refer
	 * to the same day.
	 */
	private static final String DATE_TIMEZONE = "GMT";

	public static void main(String[] args) {

		SignedRequestsHelper helper = new SignedRequestsHelper();
		try {
			String timeStamp = timestamp();
			String dateStamp = datestamp(timeStamp);

			// args[0] to args[3] are method, query string (or POST body), URL and content type, so
			// at least nine arguments are needed. The date comes from the same timestamp so that
			// scope and key use the same day.
			String authorizationHeader = helper.getAuthorizationHeader(args[0], args[1], args[2], args[3], args[4], // secretKey
					args[5], // accesskeyId
					args[6], // regionName
					args[7], // algorithm
					args[8], // ServiceName
					timeStamp, // timestamp
					dateStamp // datestamp
			);

			String host = args[2];
			System.out.println("");
			System.out.println("host = " + host);// for debug
			System.out.println("Content-type = " + args[3]);// for debug
			System.out.println("Authorization = " + authorizationHeader);// for debug
			System.out.println("x-amz-date = " + timeStamp);// for debug
			System.out.println("date = " + dateStamp);// for debug

		} catch (URISyntaxException e) {
			// Only URI parsing of the URL can end up here; hashing failures are printed inside the
			// helpers instead.
			System.out.println("A exception occurred while hashing string: " + e.getMessage());
		}

	}

	/**
	 * Derives the credential-scope date from an x-amz-date timestamp, so both values refer to one
	 * instant rather than two calls to the clock.
	 */
	public static String datestamp(String timeStamp) {
		String datestamp = null;
		Date parsedDate = changeDateFormat(DATE_FORMAT, timeStamp);
		// Only the leading yyyyMMdd digits of the timestamp are read, because parse ignores the
		// trailing "T…Z" text. They are parsed and formatted in the same GMT zone.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		dateFormat.setTimeZone(TimeZone.getTimeZone(DATE_TIMEZONE));
		datestamp = dateFormat.format(parsedDate);
		return datestamp;

	}

	/**
	 * A parse failure is rethrown as IllegalArgumentException with the input and pattern in its
	 * message.
	 */
	public static Date changeDateFormat(String format, String dateAsString) {
		try {
			DateFormat dateFormat = new SimpleDateFormat(format);
			dateFormat.setTimeZone(TimeZone.getTimeZone(DATE_TIMEZONE));
			return dateFormat.parse(dateAsString);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Could not parse " + dateAsString + " with pattern " + format, e);
		}
	}

	public String getAuthorizationHeader(String method, String queryString, String hostUrl, String contentType,
			String secretKey, String accessKeyID, String regionName, String algorithm, String serviceName,
			String timeStamp, String vendorDateStamp) throws URISyntaxException {
		// A blank date falls back to today's GMT date from the clock.
		String dateStamp = StringUtils.isBlank(vendorDateStamp) ? datestamp() : vendorDateStamp;
		String hostAndPort = getHostAndPort(hostUrl);
		// Only the path of the URL is signed; its host and port go into the host header through
		// getHostAndPort.
		String canonicalUri = new URI(hostUrl).getPath();
		String canonicalQuerystring = EMPTY;
		method = method.toUpperCase();
		// For GET the queryString argument is the URL query and is canonicalised. For other
		// methods the canonical query stays empty, and getCanonicalRequest hashes queryString as
		// the POST body instead.
		if (StringUtils.endsWithIgnoreCase(method, GET)) {
			canonicalQuerystring = StringUtils.isNotBlank(queryString) ? getFormattedCanonicalString(queryString)
					: EMPTY;
		}
		String signedHeaders = getSignedHeaders(contentType);
		String canonicalRequest = getCanonicalRequest(method, queryString, contentType, hostAndPort,
				canonicalQuerystring, signedHeaders, canonicalUri, timeStamp);
		// The request is reduced to lower-case hex SHA-256 before signing, so the string to sign
		// has a fixed size whatever the request length.
		String hashedCanonicalRequest = hash(canonicalRequest);
		String credentialScope = getCanonicalScope(regionName, serviceName, dateStamp);

		String stringToSign = getStringToSign(algorithm, hashedCanonicalRequest, credentialScope, timeStamp);

		// The derived key depends only on secret, date, region and service, not on the request
		// itself.
		byte[] signatureKey = getSignatureKey(secretKey, dateStamp, regionName, serviceName);
		String signature = Hex.encodeHexString(getFinalSignature(stringToSign, signatureKey));

		System.out.println("====================================================");
		System.out.println("===========SignedRequestsHelper==================");
		System.out.println("timeStamp:" + timeStamp);
		System.out.println("vendorService.getUrl():" + hostUrl);
		System.out.println("regionName:" + regionName);
		System.out.println("serviceName:" + serviceName);
		System.out.println("algorithm:" + algorithm);
		System.out.println("accessKeyId:" + accessKeyID);
		System.out.println("hostAndPort:" + hostAndPort);
		System.out.println("canonicalQuerystring:" + canonicalQuerystring);
		System.out.println("canonicalRequest:" + canonicalRequest);
		System.out.println("signedHeaders:" + signedHeaders);
		System.out.println("hashedCanonicalRequest:" + hashedCanonicalRequest);
		System.out.println("credentialScope:" + credentialScope);
		System.out.println("stringToSign:" + stringToSign);
		System.out.println("signatureKey:" + signatureKey);
		System.out.println("signature:" + signature);
		System.out.println("====================================================");

		String authorizationHeader = getFinalAuthHeader(accessKeyID, algorithm, signedHeaders, credentialScope,
				signature);
		return authorizationHeader;

	}

	/**
	 * Yields "content-type;host;x-amz-date" when a content type is given, else "host;x-amz-date",
	 * using the same blank test as getCanonicalHeader.
	 */
	private String getSignedHeaders(String contentType) {
		StringBuilder signedHeader = new StringBuilder();

		if (StringUtils.isNotBlank(contentType)) {
			signedHeader.append(CONTENT_TYPE_SIGNED_HEADER);
		}
		return signedHeader.append(HOST_X_AMZ_DATE).toString();
	}

	private String getFinalAuthHeader(String accessKeyID, String algorithm, String signedHeaders,
			String credentialScope, String signature) {
		StringBuilder finalAuthHeader = new StringBuilder();
		// Gives "ALG Credential=ID/date/region/service/aws4_request, SignedHeaders=…,
		// Signature=hex".
		finalAuthHeader.append(algorithm).append(SPACE).append(CREDENTIAL).append(accessKeyID).append(SLASH_SEPERATOR)
				.append(credentialScope).append(COMMA).append(SPACE).append(SIGNED_HEADERS).append(signedHeaders)
				.append(COMMA).append(SPACE).append(SIGNATURE).append(signature);
		return finalAuthHeader.toString();
	}

	public String getStringToSign(String algorithm, String hashCanonicalRequest, String credentialScope,
			String timeStamp) {
		StringBuilder stringToSign = new StringBuilder();
		// Four newline-separated lines in the order algorithm, timestamp, scope, request hash; the
		// signature covers this exact text.
		stringToSign.append(algorithm).append(NEWLINE).append(timeStamp).append(NEWLINE).append(credentialScope)
				.append(NEWLINE).append(hashCanonicalRequest);

		return stringToSign.toString();
	}

	private String getCanonicalScope(String regionName, String serviceName, String dateStamp) {
		StringBuilder canonicalScope = new StringBuilder();
		// Produces "date/region/service/aws4_request", which also names the inputs of the key
		// chain in getSignatureKey.
		canonicalScope.append(dateStamp).append(SLASH_SEPERATOR).append(regionName).append(SLASH_SEPERATOR)
				.append(serviceName).append(SLASH_SEPERATOR).append(AWS4_REQUEST);
		return canonicalScope.toString();
	}

	public String getCanonicalRequest(String httpmethod, String queryString, String contentType, String hostAndPort,
			String canonicalQuerystring, String signedHeaders, String canonicalUri, String timeStamp) {

		StringBuilder canonicalRequest = new StringBuilder();

		String canonicalHeader = getCanonicalHeader(contentType, hostAndPort, timeStamp);
		// Methods other than POST sign the hash of an empty payload.
		String hashValue = hash(EMPTY);
		if (StringUtils.endsWithIgnoreCase(httpmethod, POST)) {
			hashValue = hash(queryString);
		}

		// The header block has no trailing newline, so two newlines follow it: one ends the last
		// header and one leaves the blank line before the signed-header list.
		return canonicalRequest.append(httpmethod).append(NEWLINE).append(canonicalUri).append(NEWLINE)
				.append(canonicalQuerystring).append(NEWLINE).append(canonicalHeader).append(NEWLINE).append(NEWLINE)
				.append(signedHeaders).append(NEWLINE).append(hashValue).toString();
	}

	/**
	 * Header lines come out as content-type (if not blank), host, then x-amz-date, in the same
	 * order as getSignedHeaders lists them.
	 */
	private String getCanonicalHeader(String contentType, String hostAndPort, String timeStamp) {
		StringBuilder canonicalHeaders = new StringBuilder();
		String amzDateHeader = new StringBuilder().append(X_AMZ_DATE).append(timeStamp).toString();
		if (StringUtils.isNotBlank(contentType)) {
			canonicalHeaders.append(CONTENT_TYPE).append(contentType).append(NEWLINE);
		}
		canonicalHeaders.append(HOST).append(hostAndPort);
		canonicalHeaders.append(NEWLINE).append(amzDateHeader);
		return canonicalHeaders.toString();
	}

	public String hash(String toHash) {
		String result = null;
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance(SHA_256);
			messageDigest.update(toHash.getBytes(UTF8_CHARSET));
		} catch (Exception e) {
			System.out.println("A exception occurred while hashing string: " + e.getMessage());
		}
		byte[] hashed = messageDigest.digest();

		// Hex encoding gives 64 lower-case characters for the 32-byte digest.
		result = Hex.encodeHexString(hashed);
		return result;
	}

	/**
	 * Checked exceptions from Mac setup or encoding pass to the caller; getSignatureKey and
	 * getFinalSignature catch them.
	 */
	byte[] HmacSHA256(String data, byte[] key) throws Exception {
		String algorithm = HMAC_SHA256_ALGORITHM;
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));

		return mac.doFinal(data.getBytes(UTF8_CHARSET));
	}

	/**
	 * Each HMAC result becomes the key for the next step. "AWS4" plus the secret keys the date,
	 * that result keys the region, then the service, then the literal aws4_request. If any step
	 * throws, null is returned.
	 */
	byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) {
		byte[] kSigning = null;
		byte[] kSecret = null;
		try {
			kSecret = new StringBuilder("AWS4").append(key).toString().getBytes("UTF8");
			byte[] kDate = HmacSHA256(dateStamp, kSecret);
			byte[] kRegion = HmacSHA256(regionName, kDate);
			byte[] kService = HmacSHA256(serviceName, kRegion);
			kSigning = HmacSHA256(AWS4_REQUEST, kService);
		} catch (Exception e) {
			System.out.println("A exception occurred while hashing:" + e.getMessage());
		}

		return kSigning;
	}

	public byte[] getFinalSignature(String stringToSign, byte[] signatureKey) {

		byte[] signature = null;
		try {
			// On an exception the message is printed and null is returned.
			signature = HmacSHA256(stringToSign, signatureKey);
		} catch (Exception e) {
			System.out.println("A exception occurred while hashing in getFinalSignature():" + e.getMessage());
		}
		return signature;
	}

	/**
	 * Current time in GMT, as eight date digits, T, six time digits, Z.
	 */
	public static String timestamp() {
		String timestamp = null;
		DateFormat dfm = new SimpleDateFormat(TIME_FORMAT);
		dfm.setTimeZone(TimeZone.getTimeZone(DATE_TIMEZONE));
		timestamp = dfm.format(new Date());
		return timestamp;
	}

	/**
	 * Used only when the caller gives no date; it reads the clock separately from timestamp().
	 */
	static String datestamp() {
		String datestamp = null;
		DateFormat dfm = new SimpleDateFormat(DATE_FORMAT);
		dfm.setTimeZone(TimeZone.getTimeZone(DATE_TIMEZONE));
		datestamp = dfm.format(new Date());
		return datestamp;
	}

	/**
	 * Worked example: "b=2&a=3&b=1" groups to b:[2,1] and a:[3]. The values of b sort to "1&b=2",
	 * and sorting by name gives "a=3&b=1&b=2".
	 */
	public static String getFormattedCanonicalString(String query) {
		Map<String, List<String>> queryParamValues = new LinkedHashMap<>();
		String[] pairs = query.split(AMPERSAND);

		for (String pair : pairs) {
			int idx = pair.indexOf(EQUALS);
			// a parameter without '=' is taken as a name with an empty value
			if (idx < 0) {
				// For example "flag" becomes "flag=" in the output.
				queryParamValues.computeIfAbsent(percentEncodeRfc3986(pair), name -> new ArrayList<>()).add(EMPTY);
				continue;
			}
			// A repeated name keeps every value. Names and values are encoded before sorting, so
			// ordering is on the encoded text.
			queryParamValues.computeIfAbsent(percentEncodeRfc3986(pair.substring(0, idx)), name -> new ArrayList<>())
					.add(percentEncodeRfc3986(pair.substring(idx + 1)));
		}
		// The values of a repeated name are sorted and joined as "v1&name=v2", so each pair is
		// printed in name, then value, order.
		Map<String, String> joinedValues = new LinkedHashMap<>();
		// The join separator repeats the name, so a single value is kept as is and several values
		// come out as separate name=value pairs.
		queryParamValues.forEach((name, values) -> joinedValues.put(name,
				values.stream().sorted().collect(Collectors.joining(AMPERSAND + name + EQUALS))));
		return getSortedMap(joinedValues);
	}

	private static String percentEncodeRfc3986(String data) {
		String out;
		try {
			// URLEncoder does form encoding. Replacing "+" with "%20", "*" with "%2A" and "%7E"
			// with "~" turns it into RFC 3986 percent-encoding.
			out = URLEncoder.encode(data, UTF8_CHARSET).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// If the charset is rejected, the text is used unencoded.
			out = data;
		}
		return out;
	}

	public static String getSortedMap(Map<String, String> queryParamValues) {
		// TreeMap orders names by String.compareTo. That is plain character order, which suits the
		// ASCII text that percent-encoding leaves.
		Map<String, String> sortedMap = new TreeMap<>(queryParamValues);
		if (sortedMap.isEmpty()) {
			// An empty map yields an empty canonical query, not a stray separator.
			return EMPTY;
		}
		StringBuilder nameValuePairs = new StringBuilder();
		for (Map.Entry<String, String> entryMap : sortedMap.entrySet()) {
			if (nameValuePairs.length() > 0) {
				nameValuePairs.append(AMPERSAND);
			}
			nameValuePairs.append(entryMap.getKey()).append(EQUALS).append(entryMap.getValue());
		}
		return nameValuePairs.toString();
	}

	public static String getHostAndPort(String hostUrl) throws URISyntaxException {
		// URI.getPort gives -1 when the URL has no explicit port, so "-1" means no port.
		String port = new StringBuilder().append(new URI(hostUrl).getPort()).toString();
		String hostAndPort = new StringBuilder(new URI(hostUrl).getHost()).toString();
		if (StringUtils.isNotBlank(port) && !"-1".equalsIgnoreCase(port)) {
			hostAndPort = new StringBuilder().append(hostAndPort).append(COLON).append(port).toString();
		}
		return hostAndPort;
	}
}
