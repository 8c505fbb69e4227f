package twitter4j;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in, on the test class path only, for twitter4j's HttpClientImpl: its class init reads
 * android.os.Build.VERSION, which android-all on the desktop class path has but cannot initialize (its
 * SystemProperties are native), so twitter4j fails to load there. twitter4j's HttpClientFactory takes a class
 * of this name before HttpClientImpl. This one makes the requests the editor needs (GETs) as HttpClientImpl does.
 */
public class AlternativeHttpClientImpl extends HttpClientBase {
	public AlternativeHttpClientImpl(HttpClientConfiguration conf) {
		super(conf);
	}

	@Override
	HttpResponse handleRequest(HttpRequest req) throws TwitterException {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(req.getURL()).openConnection();
			con.setConnectTimeout(CONF.getHttpConnectionTimeout());
			con.setReadTimeout(CONF.getHttpReadTimeout());
			con.setRequestMethod(req.getMethod().name());
			String auth = req.getAuthorization().getAuthorizationHeader(req);
			if (auth != null) con.setRequestProperty("Authorization", auth);
			if (req.getRequestHeaders() != null) for (Map.Entry<String, String> h : req.getRequestHeaders().entrySet())
				con.setRequestProperty(h.getKey(), h.getValue());
			HttpResponse res = new HttpResponseImpl(con, CONF);
			if (res.getStatusCode() < 200 || res.getStatusCode() >= 300) throw new TwitterException(res.asString(), res);
			return res;
		} catch (IOException e) {
			throw new TwitterException(e.getMessage(), e, 0);
		}
	}
}
