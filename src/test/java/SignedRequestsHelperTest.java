/*
 * Checks SignedRequestsHelper's Authorization headers by signing a fixed query, credential scope
 * and timestamp and comparing against known signatures. It also tests main's printed output
 * through a captured System.out, and the date, canonical-query and host helpers on their own.
 * Tests that change the global default time zone or System.out restore it in finally.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SignedRequestsHelperTest {
	private static final String QUERY = "Action=ListUsers&Version=2010-05-08";

	private static final String URL = "https://iam.amazonaws.com/";

	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";

	private static final String SECRET = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";

	private static final String HEADER_START = "AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/iam/aws4_request, ";

	/**
	 * Fixing both the amz date and the datestamp makes the signature reproducible, so only the
	 * method and content type vary between callers.
	 */
	private static String sign(String method, String contentType) throws Exception {
		return new SignedRequestsHelper().getAuthorizationHeader(method, QUERY, URL, contentType, SECRET,
				"AKIDEXAMPLE", "us-east-1", "AWS4-HMAC-SHA256", "iam", "20150830T123600Z", "20150830");
	}

	/**
	 * Restoring System.out in finally keeps a throwing main from leaving later tests writing into
	 * this buffer.
	 */
	private static String runMain(String url) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SignedRequestsHelper.main(new String[] { "GET", QUERY, url, CONTENT_TYPE, SECRET, "AKIDEXAMPLE",
					"us-east-1", "AWS4-HMAC-SHA256", "iam" });
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void signsGet() throws Exception {
		assertEquals(HEADER_START + "SignedHeaders=content-type;host;x-amz-date, "
				+ "Signature=5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7", sign("GET", CONTENT_TYPE));
	}

	/**
	 * Same inputs as signsGet except the method, yet a different signature, so the method is part
	 * of what is signed.
	 */
	@Test
	void signsPostBodyAsPayload() throws Exception {
		assertEquals(HEADER_START + "SignedHeaders=content-type;host;x-amz-date, "
				+ "Signature=5d76d0de3e0ffe5a7a23cfce21b99d6f4e5060aad86bd9dc7c617f224e5b492a", sign("POST", CONTENT_TYPE));
	}

	@Test
	void mainPrintsHeaderScopedToThePrintedDate() {
		String printed = runMain(URL);
		Matcher header = Pattern.compile("Authorization = \\S+ Credential=AKIDEXAMPLE/(\\d{8})/").matcher(printed);
		Matcher amzDate = Pattern.compile("x-amz-date = (\\d{8})T\\d{6}Z").matcher(printed);
		assertTrue(header.find() && amzDate.find(), printed);
		assertEquals(amzDate.group(1), header.group(1));
	}

	@Test
	void mainReportsMalformedUrlWithoutHeader() {
		// The space in the host makes the URL malformed.
		String printed = runMain("http://exa mple.com/");
		assertTrue(printed.contains("A exception occurred"), printed);
		assertFalse(printed.contains("Authorization = "), printed);
	}

	@Test
	void datestampKeepsTheGmtDateEastOfGmt() {
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is GMT+9: reading 00:36 as Tokyo time would fall at 15:36 on 29 August GMT and
		// give 20150829.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("20150830", SignedRequestsHelper.datestamp("20150830T003600Z"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void blankContentTypeIsNotSigned() throws Exception {
		// A whitespace-only content type leaves content-type out of SignedHeaders.
		assertTrue(sign("GET", " ").contains("SignedHeaders=host;x-amz-date, "));
	}

	@Test
	void canonicalQueryIsSortedAndEncoded() {
		// Pairs sort by name; the space becomes %20 and * becomes %2A, ~ stays, and the bare c
		// gets an empty value.
		assertEquals("a=x%20y%2A&b=a~b&c=", SignedRequestsHelper.getFormattedCanonicalString("b=a~b&a=x y*&c"));
	}

	@Test
	void hostKeepsOnlyAGivenPort() throws Exception {
		// An explicit port is kept; without one, none is added.
		assertEquals("example.com:8443", SignedRequestsHelper.getHostAndPort("https://example.com:8443/path"));
		assertEquals("example.com", SignedRequestsHelper.getHostAndPort("https://example.com/path"));
	}
}
