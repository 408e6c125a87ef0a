package app.text;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nsoftware.ipworks3ds.sdk.core.ClientWebChallengeListener;

import java.io.ByteArrayInputStream;

public class ChallengeWebViewClient extends WebViewClient
{
	public ClientWebChallengeListener listener;

	public ChallengeWebViewClient(ClientWebChallengeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
    }

    /**
     * Intercepts requests
     *
     * For API >= 21
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        Uri url = request.getUrl();
        // Every request is answered with an empty body, so the page never loads any remote
        // resource.
        return buildChallengeResponse(url);
    }

    /**
     * Intercepts requests
     *
     * For API < 21
     */
    @SuppressWarnings("deprecation")
	@Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if(null == url)
            return null;

        return buildChallengeResponse(Uri.parse(url));
    }

    /**
     * Intercepts navigation of any type
     */
    @SuppressWarnings("deprecation")
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true in every case means the WebView never navigates on its own; only
        // challenge URIs are passed to the listener.
        if(null == url || 0 == url.length())
            return true;

        Uri uri = Uri.parse(url);
        if (isChallengeUri(uri))
        {
            final String queryString = uri.getQuery();
            // An empty or missing query string is dropped without notifying the listener.
            if(null != queryString && queryString.length() > 0)
            {
                listener.j(queryString);
            }
        }
        else
        {
            AppContext.INSTANCE.logInfo(Decoder.xorDecodeAlt(160, 34, 75) + url);
        }

        //Supress navigation
        return true;
    }

    /**
     * Checks if the Uri has no path or the expected one
     */
    public final boolean isExpectedPath(Uri uri)
    {
        // A URI with no path counts as expected.
        return null == uri.getPath() || uri.getPath().equals(Decoder.xorDecodeAlt(148, 12, 77));
    }

    /**
     * Provides a blank response for every intercepted request, logging
     * those that are neither challenge URIs nor on the expected path
     */
    public final WebResourceResponse buildChallengeResponse(Uri uri)
    {
        // Requests to the callback or the expected path are answered silently; all others are
        // logged before the blank response.
        if(!isChallengeUri(uri) && !isExpectedPath(uri))
            AppContext.INSTANCE.logInfo(Decoder.xorDecodeAlt(69, 34, 100) + uri.toString());

        return  new WebResourceResponse(Decoder.xorDecodeAlt(103, 24, 120), 
        		AppContext.UTF8_CHARSET.toString(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Checks if the uri's host, scheme and path match the challenge callback address
     */
    public boolean isChallengeUri(Uri uri)
    {
        // Matching ignores case and needs all three parts; a null host, scheme or path never
        // matches.
        return Decoder.xorDecodeAlt(127, 6, 117).equalsIgnoreCase(uri.getHost()) &&
                Decoder.xorDecodeAlt(133, 5, 122).equalsIgnoreCase(uri.getScheme()) &&
                Decoder.xorDecodeAlt(138, 10, 126).equalsIgnoreCase(uri.getPath());
    }

}
