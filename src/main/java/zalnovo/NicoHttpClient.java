/*
 * Talks to the video site over one shared DefaultHttpClient, whose cookie store carries the
 * session that login sets and every later request reuses. Search fetches a result page, then sends
 * one thumbnail-info request per hit to build NicoContent items. The feed methods parse Atom feeds
 * with ROME and scan each entry's HTML content for an image link and description text.
 * getVideoInfo resolves redirected video ids through the watch page, reads the getflv key-value
 * reply and, when asked, a thread key; the resulting VideoInfo drives getFlvFile and the comment
 * download. The feed and thumbnail readers log failures and return empty lists or null, while
 * search, video-info, download and my-list calls pass failures to the caller as exceptions.
 */
package zalnovo;

import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zalnovo.entity.NicoContent;
import zalnovo.search.SearchKind;
import zalnovo.search.SearchResult;
import zalnovo.search.SortKind;
import zalnovo.search.SortOrder;
import zalnovo.util.Result;
import zalnovo.util.Util;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * httpクライアントを使用して、ニコ動にアクセスするクラス。
 */
public class NicoHttpClient {
    /**
     * One logger shared by all instances; the HTML callback and the trace dump in accessRssUrl
     * also log through it.
     */
    private static Log log = LogFactory.getLog(NicoHttpClient.class);

    /**
     * Every request of an instance goes through this client, so cookies set by login (and any
     * cookies received later) are sent with all following requests, and parameter changes such as
     * the redirect switch in accessWatchPage affect the whole client.
     */
    private final DefaultHttpClient http;

    /** ログインページのURL */
    private static final String LOGIN_PAGE = "https://secure.nicovideo.jp/secure/login?site=niconico";
    /** ログアウトページのURL */
    private static final String LOGOUT_PAGE = "https://secure.nicovideo.jp/secure/logout";
    /** ニコ動watchページのURL */
    private static final String WATCH_PAGE = "http://www.nicovideo.jp/watch/";
    /** マイリストRSSページ */
    private static final String MY_LIST_PAGE_HEADER = "http://www.nicovideo.jp/mylist/";
    /**
     * The video id is appended directly, so getThumbInfo("sm9") requests this prefix followed by
     * sm9.
     */
    private static final String MOVIE_THUMBNAIL_PAGE_HEADER = "http://www.nicovideo.jp/api/getthumbinfo/";
    /** flv取得時にアクセスするURL */
    private static final String GET_FLV_INFO = "http://www.nicovideo.jp/api/getflv/";
    /** 検索のサスファーストパラメータ */
    private static final String SEARCH_HEAD = "http://www.nicovideo.jp/";
    /** マイリストへ登録するためのURL */
    private static final String ADD_MYLIST_PAGE = "http://www.nicovideo.jp/mylist_add/video/";

    /** コメント取得のためにgetflv APIから取得したthread keyを取得するURL */
    private static final String GET_THREAD_KEY_PAGE = "http://www.nicovideo.jp/api/getthreadkey?thread=";

    /**
     * Browser-compatible cookie handling is set once here, so every instance, including the proxy
     * one, parses and returns cookies the same way.
     */
    public NicoHttpClient() {
        this.http = new DefaultHttpClient();
        // クッキーポリシーを互換モードにします。
        this.http.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                CookiePolicy.BROWSER_COMPATIBILITY);
    }

    /**
     * コンストラクタ(プロキシ経由の場合)
     * 
     * @param host
     * @param port
     */
    public NicoHttpClient(String host, int port) {
        // Delegating first keeps the cookie policy; the proxy is then added to the same parameter
        // set and applies to every later request.
        this();
        HttpHost proxy = new HttpHost(host, port);
        this.http.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    /**
     * Success is judged only by the cookie store being non-empty after the POST, not by the status
     * code or body. Cookies already held from earlier requests also count. An IOException is
     * logged and yields false.
     */
    public boolean login(String mail, String password) throws URISyntaxException, HttpException, InterruptedException {
        boolean auth = false;
        // httpPostインスタンス生成
        HttpPost post = new HttpPost(LOGIN_PAGE);
        try {
            // パラメータ設定
            NameValuePair[] nvps = {new BasicNameValuePair("mail", mail),
                    new BasicNameValuePair("password", password),
                    new BasicNameValuePair("next_url", "")};
            // The form is sent as UTF-8 url-encoded fields; next_url is sent empty.
            post.setEntity(new UrlEncodedFormEntity(Arrays.asList(nvps), "UTF-8"));

            HttpResponse response = this.http.execute(post);
            // ステータスコードはチェックしない
            log.debug("ログインステータスコード: " + response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            // Consuming the body releases the connection so the shared client can reuse it for the
            // next request.
            entity.consumeContent();
            // クッキーがあるか確認
            List<Cookie> cookies = this.http.getCookieStore().getCookies();
            if (!cookies.isEmpty()) {
                auth = true;
            }
        } catch (IOException ex) {
            log.error("ログイン時に問題が発生", ex);
        }
        return auth;
    }

    /**
     * True only when the logout request itself answers 200; any other status, or an IOException
     * that is logged, gives false.
     */
    public boolean logout() throws URISyntaxException, HttpException, InterruptedException {
        boolean result = false;
        HttpGet method = new HttpGet(LOGOUT_PAGE);
        try {
            HttpResponse response = this.http.execute(method);
            log.debug("ログアウトステータスコード: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                result = true;
            }

            // The body is consumed in both the success and non-200 cases so the connection is
            // released.
            response.getEntity().consumeContent();
        } catch (IOException ex) {
            log.error("ログアウト時に問題が発生", ex);
        }
        return result;
    }

    /**
     * 検索を実行するメソッド
     * 
     * @param word
     * @param page
     * @return
     * @throws IOException
     */
    public SearchResult search(SearchKind kind, String word, SortKind sort, SortOrder order,
            int page) throws IOException {
        log.debug("検索:" + word);
        InputStream is = null;
        ArrayList<NicoContent> conts = new ArrayList<>();
        // Only the word is URL-encoded; keys come from the enum-like arguments. For a kind key of
        // search, word "a b", page 2, sort key v and order key d the URL becomes SEARCH_HEAD +
        // "search/a+b?page=2&sort=v&order=d".
        String url = SEARCH_HEAD + kind.getKey() + "/" + URLEncoder.encode(word, "UTF-8")
                + "?page=" + Integer.toString(page) + "&sort=" + sort.getKey() + "&order="
                + order.getKey();
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = this.http.execute(get);
            is = new BufferedInputStream(response.getEntity().getContent());
            // BufferedInputStream always supports mark, so the mark/reset pair below can rely on
            // it.
            assert is.markSupported();

            // 検索結果とページ情報の2回読むため先頭をマークしておく
            is.mark(1024 * 1024);
            // Each parsed result costs one more HTTP request through loadMyMovie; hits whose
            // thumbnail info fails or reports fail come back null and are dropped, so the list can
            // be shorter than the result count.
            List<Result> results = Util.parseSearchResult(is);
            for (Result r : results) {
                NicoContent c = loadMyMovie(r.getId());
                if (c != null) {
                    conts.add(c);
                }
            }

            // Rewinds to the mark so the same page can be scanned again for page links; if more
            // than the 1 MB mark limit was read, BufferedInputStream throws IOException here.
            is.reset();
            TreeMap<Integer, String> otherPages = Util.getOtherPages(is);

            return new SearchResult(conts, otherPages);
        } catch (IOException ex) {
            log.error("検索結果処理時に例外発生", ex);
            // The error is logged and rethrown; the finally block still closes the stream and
            // ignores a failing close.
            throw ex;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * マイリスト登録数ランキングをRSSとして取得(atom形式)
     */
    public List<NicoContent> loadMyListDaily() throws URISyntaxException, HttpException,
            InterruptedException {
        // Starts as an empty list so a feed or IO failure below still returns a usable, empty
        // result.
        List<NicoContent> list = new ArrayList<>();
        // 登録数ランキングの全動画について
        String url = "http://www.nicovideo.jp/ranking/mylist/daily/all?rss=atom";
        log.debug("全動画サイトのマイリスト登録数ランキング(本日)[全体] : " + url);
        HttpGet get = new HttpGet(url);

        BufferedReader reader = null;
        try {
            HttpResponse response = this.http.execute(get);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                    "UTF-8"));
            // Parsing runs against the live response stream, before the body is consumed.
            list = getNicoContents(reader);
            // Ranking titles carry a rank prefix, removed in place on the same NicoContent
            // objects.
            deleteRankString(list);
            response.getEntity().consumeContent();
        } catch (FeedException ex) {
            log.error("", ex);
        } catch (IOException ex) {
            log.error("", ex);
        } finally {
            // Closing the reader also closes the response content stream; a failure here is only
            // logged.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ex) {
                log.error("", ex);
            }
        }
        return list;
    }

    /**
     * RSSとして取得(atom形式) ※マイリスト以外で使用
     */
    public List<NicoContent> getContentsFromRss(String url) {
        // Rank prefixes are stripped only when the URL contains "ranking"; other feeds keep their
        // titles unchanged.
        log.debug("アクセスURL: " + url);
        List<NicoContent> list = accessRssUrl(url);
        if (url.contains("ranking")) {
            deleteRankString(list);
        }
        return list;
    }

    /**
     * ランキングの動画タイトルから順位を省略します。 (最初の全角コロンまでが省略される)
     */
    private void deleteRankString(List<NicoContent> list) {
        // Mutates each element in place. For a title such as "第1位：Title" indexOf returns 3, offset
        // is 4 and the title becomes "Title". With no full-width colon indexOf is -1, offset 0,
        // and the title is kept whole. Only the first colon counts.
        for (NicoContent c : list) {
            String title = c.getTitle();
            int offset = title.indexOf("：") + 1;// 全角である。
            c.setTitle(title.substring(offset));
        }
    }

    /**
     * マイリストをRSSとして取得(atom形式)
     */
    public List<NicoContent> loadMyList(String listNo) {
        // For listNo "123" the feed URL is MY_LIST_PAGE_HEADER + "123?rss=atom".
        String url = MY_LIST_PAGE_HEADER + listNo + "?rss=atom";
        log.debug("マイリストURL: " + url);
        return accessRssUrl(url);
    }

    /**
     * 動画のサムネイル情報を取得
     */
    public InputStream getThumbInfo(String movieNo) throws IOException {
        // Returns the raw response stream without consuming it; the caller owns it and must close
        // it to release the connection, as loadMyMovie does in its finally block.
        String url = MOVIE_THUMBNAIL_PAGE_HEADER + movieNo;
        log.debug("動画サムネイルURL: " + url);
        HttpGet get = new HttpGet(url);
        HttpResponse response = this.http.execute(get);
        return response.getEntity().getContent();
    }

    /**
     * 動画のサムネイル情報からタイトルとページリンクを読み込む
     */
    public NicoContent loadMyMovie(String movieNo) {
        // Returns null when the reply has status fail, when parser setup or parsing throws, or on
        // an IO error; those exceptions are logged, and cont is still null at that point because
        // it is created only after a successful parse.
        NicoContent cont = null;
        InputStream re = null;
        try {
            re = getThumbInfo(movieNo);
            // ドキュメントビルダーファクトリを生成
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            // 外部エンティティを読み込まない
            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // The last feature name is specific to the Apache Xerces parser; if the factory does
            // not recognise it, setFeature throws ParserConfigurationException, which is caught
            // below and leads to a null result.
            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbfactory.setExpandEntityReferences(false);
            // ドキュメントビルダーを生成
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            // パースを実行してDocumentオブジェクトを取得
            Document doc = builder.parse(re);
            // ルート要素を取得
            Element root = doc.getDocumentElement();
            // getAttribute returns an empty string when status is missing, so a reply without the
            // attribute is treated as a success.
            if ("fail".equals(root.getAttribute("status"))) {
                log.warn("情報取得できません: " + movieNo);
                return null;
            }

            // Only the first thumb element is read below.
            NodeList thumbList = root.getElementsByTagName("thumb");

            cont = new NicoContent();
            // thumb要素を取得
            Element element = (Element) thumbList.item(0);

            // watchurl（ページリンク）を取得
            String watchUrl = element.getElementsByTagName("watch_url").item(0)
                    .getFirstChild().getNodeValue();
            // The page link is the text of the first child of the first watch_url element.
            cont.setPageLink(watchUrl);

            // タイトルを取得
            String title = element.getElementsByTagName("title").item(0)
                    .getFirstChild().getNodeValue();
            // The title comes the same way, from the first title element's first text child.
            cont.setTitle(title);
        } catch (SAXException ex) {
            log.error("", ex);
        } catch (IOException ex) {
            log.error("", ex);
        } catch (ParserConfigurationException ex) {
            log.error("", ex);
        } finally {
            try {
                if (re != null)
                    re.close();
            } catch (IOException ex) {
                log.error("", ex);
            }
        }

        return cont;
    }

    /**
     * RSSURLにアクセスする動作を定型化したもの
     */
    private List<NicoContent> accessRssUrl(String url) {
        // Shared by loadMyList and getContentsFromRss; an unreadable feed is logged (warning,
        // stack trace at debug level) and yields an empty list rather than an exception.
        List<NicoContent> contList = new ArrayList<>();
        HttpGet get = new HttpGet(url);
        BufferedReader reader = null;
        try {
            HttpResponse response = this.http.execute(get);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                    "UTF-8"));
            // At trace level the whole body is logged line by line and the reader is rewound
            // before parsing. If the body is longer than the 1 MB character mark limit, reset
            // throws IOException, which is caught below and leaves the list empty.
            if (log.isTraceEnabled()) {
                reader.mark(1024 * 1024);
                for (;;) {
                    String str = reader.readLine();
                    if (str == null) {
                        break;
                    }
                    log.trace(str);
                }
                reader.reset();
            }
            // The reader is passed on unclosed; getNicoContents does not close it, the finally
            // block here does.
            contList = getNicoContents(reader);
        } catch (FeedException ex) {
            log.warn("アクセスできません: " + url);
            log.debug("", ex);
        } catch (IOException ex) {
            log.error("", ex);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ex) {
                log.error("", ex);
            }
        }

        return contList;
    }

    /**
     * リーダーに渡されたXMLデータをNicoContentのリストに変換します。 接続を閉じたりするのは呼び出し側の責任です。
     * 
     * @param reader
     * @return
     * @throws FeedException
     */
    private List<NicoContent> getNicoContents(Reader reader) throws FeedException {
        // Builds the feed with ROME from any reader, so it serves both the ranking and the generic
        // feed paths. A feed with no entry list gives an empty list instead of null.
        List<NicoContent> contList;
        SyndFeedInput input = new SyndFeedInput();
        SyndFeed feed = input.build(reader);
        // ROME returns the entry list untyped; the SyndEntryImpl element type is assumed here.
        List<SyndEntryImpl> list = feed.getEntries();

        if (list == null) {
            contList = new ArrayList<>();
        } else {
            contList = createContentsList(list);
        }
        return contList;
    }

    /**
     * 動画情報のリストを生成する SyndEntryImplをNicoContentに変換する
     * 
     * @param list 動画情報のリスト
     * @return NicoContentのリスト
     */
    private List<NicoContent> createContentsList(List<SyndEntryImpl> list) {
        // Each feed entry becomes one NicoContent, in feed order. Title and link are copied
        // directly, and the description and image link are pulled out of the entry's HTML content
        // with a Swing HTML parser callback.
        List<NicoContent> contList = new ArrayList<>();
        for (SyndEntryImpl entry : list) {
            NicoContent content = new NicoContent();
            String title = entry.getTitle();
            content.setTitle(title);

            content.setPageLink(entry.getLink());

            // A fresh callback class instance is made per entry, so description text and image
            // link never carry over from one entry to the next.
            @SuppressWarnings({"serial"})
            class CallBack extends HTMLEditorKit.ParserCallback {
                // True from the start tag of a p element whose class is exactly nico-description
                // until the next closing p tag; any closing p clears it.
                private boolean descFlag;

                // Stays an empty string when the content has no img tag, so setImageLink never
                // receives null from here.
                private String imageLink = "";
                private StringBuilder description = new StringBuilder();

                // The Swing parser reports img as a simple tag, so the image source is taken here;
                // each img overwrites the previous one, so the last image in the content wins.
                @Override
                public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                    log.debug("--------<" + tag.toString() + ">--------");
                    log.debug(attributes);

                    if (HTML.Tag.IMG.equals(tag)) {
                        imageLink = attributes.getAttribute(HTML.Attribute.SRC).toString();
                    }
                }

                // The class attribute must equal nico-description exactly; a p with several
                // classes does not switch the flag on.
                @Override
                public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                    if (HTML.Tag.P.equals(tag)
                            && "nico-description".equals(attributes.getAttribute(HTML.Attribute.CLASS))) {
                        descFlag = true;
                    }

                    log.debug("--------<" + tag.toString() + ">--------");
                    log.debug(attributes);

                }

                @Override
                public void handleEndTag(HTML.Tag tag, int pos) {
                    if (HTML.Tag.P.equals(tag)) {
                        descFlag = false;
                    }
                    log.debug("--------</" + tag.toString() + ">--------");
                }

                // Text is kept only while inside the description paragraph. Several text chunks
                // are appended with no separator between them.
                @Override
                public void handleText(char[] data, int pos) {
                    if (descFlag){
                        description.append(data);
                    }
                    log.debug("--------TEXT--------");
                    log.debug(data);
                }

                @SuppressWarnings({"unused", "unchecked"})
                private void printAttributes(MutableAttributeSet attributes) {
                    Enumeration e = attributes.getAttributeNames();
                    while (e.hasMoreElements()) {
                        Object key = e.nextElement();
                        log.debug("---- " + key.toString() + " : "
                                + attributes.getAttribute(key));
                    }
                }

                public String getImageLink() {
                    return imageLink;
                }

                public String getDescription() {
                    return description.toString();
                }
            }

            // One callback serves all content parts of the entry, so descriptions from several
            // parts are concatenated and the last image across all parts wins.
            CallBack callBack = new CallBack();

            // 情報獲得のためのパース
            for (SyndContentImpl sc : (List<SyndContentImpl>) entry.getContents()) {
                try {
                    Reader reader = new StringReader(sc.getValue());
                    // The third argument tells the parser to ignore any charset directive in the
                    // HTML, since the text is already decoded into a String.
                    new ParserDelegator().parse(reader, callBack, true);
                } catch (IOException ex) {
                    log.error("RSSの読み込み失敗: " + content.getTitle());
                    // A part that fails to parse is skipped; text gathered from other parts of the
                    // same entry is still used.
                    continue;
                }
            }
            content.setDescription(callBack.getDescription());
            content.setImageLink(callBack.getImageLink());

            contList.add(content);
        }
        return contList;
    }

    /**
     * Resolves the id through watch-page redirects first, so the getflv call and the returned
     * VideoInfo use the final id. An IOException from any of the up to three kinds of request is
     * passed to the caller.
     */
    public VideoInfo getVideoInfo(String videoId) throws IOException {
        String realVideoId = getRealVideoId(videoId);
        // flvの取得
        String accessUrl = GET_FLV_INFO + realVideoId;
        // Only ids starting with nm get the as3=1 parameter, so for nm123 the request ends in
        // nm123?as3=1, while sm9 is sent bare.
        if (realVideoId.startsWith("nm")) {
            accessUrl += "?as3=1";
        }
        Map<String, String> map = getParameterMap(accessUrl);

        LinkedHashMap<String, String> keyMap = new LinkedHashMap<>();
        // The thread-key request is made only when getflv answers needs_key=1; otherwise keyMap
        // stays empty and no key attributes are added to the comment request.
        if ("1".equals(map.get("needs_key"))) {
            keyMap = getParameterMap(GET_THREAD_KEY_PAGE + map.get("thread_id"));
        }

        return new VideoInfo(realVideoId, map, keyMap);
    }

    /**
     * パラメータをmapに変換します。
     * 
     * @param accessUrl
     * @return key-value形式の文字列をもったmap。
     * @throws IOException サーバーとの通信に失敗
     */
    private LinkedHashMap<String, String> getParameterMap(String accessUrl) throws IOException,
            IllegalStateException {
        // Reads the whole reply, joins its lines with no separator, then splits on & and =. For
        // "a=1&b=&c" the map is {a=1, b=, c=}, in that order. Values are kept exactly as sent,
        // without URL decoding, and insertion order is kept because the key map's order becomes
        // the attribute order in the comment request.
        String result;
        BufferedReader reader = null;
        log.debug("アクセス: " + accessUrl);
        HttpGet get = new HttpGet(accessUrl);
        try {
            HttpResponse response = this.http.execute(get);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                    "UTF-8"));
            String str;
            StringBuilder strBuilder = new StringBuilder();
            while ((str = reader.readLine()) != null) {
                strBuilder.append(str);
            }
            result = strBuilder.toString();
            // The body is consumed before the reader is closed so the connection is released; IO
            // errors are not caught here and reach the caller after the finally block.
            response.getEntity().consumeContent();
            log.debug(result);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // An empty reply gives one empty parameter and so a map holding a single empty key with an
        // empty value.
        String params[] = result.split("&");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String param : params) {
            // String.split drops trailing empty strings, so "b=" yields just ["b"] and the value
            // falls back to an empty string. For a duplicate key the later value replaces the
            // earlier one but keeps the first position.
            String elm[] = param.split("=");
            // バリューが空のときは空文字を設定する
            map.put(elm[0], elm.length > 1 ? elm[1] : "");
        }
        return map;
    }

    /**
     * 試聴ページにアクセスしてLocationヘッダが返ってきた場合、そのIDを本来の値とする。
     * 何度かリダイレクトされることがあるので、本来の値と一致するまでrecursiveに検査する。
     * 
     * @param videoId 調べたい動画ID
     * @return 本来の値
     * @throws IOException
     */
    private String getRealVideoId(String videoId) throws IOException {
        // Follows redirects one hop at a time until the watch page returns the id it was asked
        // for. For "1234" redirected to "/watch/sm1234", the second call sees no Location header
        // and "sm1234" is returned.
        String realId = accessWatchPage(videoId);
        if (!videoId.equals(realId)) {
            realId = getRealVideoId(realId);
        }
        return realId;
    }

    /**
     * リダイレクトを無効にして試聴ページにアクセスし、HTTPヘッダを解析します。
     * Locationヘッダが返ってきた場合はそのIDを返します。
     * 
     * @param videoId 動画ID
     * @return リダイレクト先の動画ID。リダイレクトされなければ引数の動画ID
     */
    private String accessWatchPage(String videoId) throws IOException {
        // Redirect handling is switched off on the shared client so the Location header is visible
        // instead of being followed. It is switched back on in finally, even when execute throws.
        String realId = videoId;
        String watchUrl = WATCH_PAGE + videoId;
        log.debug("アクセス: " + watchUrl);
        this.http.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        try {
            HttpGet get = new HttpGet(watchUrl);
            HttpResponse response = this.http.execute(get);
            if (response.containsHeader("Location")) {
                // For a Location of "/watch/sm9" the new id is "sm9".
                realId = response.getFirstHeader("Location").getValue().replace("/watch/", "");// /watch/つきで返ってくる
            }
            // The body of the 3xx or 200 response is discarded so the connection can be reused.
            response.getEntity().consumeContent();
        } finally {
            this.http.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
        }
        return realId;
    }

    /**
     * Fetches the uploader name when a smile URL exists, decides whether to skip an economy video,
     * checks the id, then streams the video into saveDir with an extension taken from the content
     * type. The returned status is GET_LOW or GET_FILE on success, GET_INFO when the server sends
     * text, and the caller's status when skipped.
     */
    public GetFlvResult getFlvFile(VideoInfo vi, File saveDir, NamePattern np,
            NicoContent.Status nowStatus, boolean needLowFile, ProgressListener listener) throws IOException,
            URISyntaxException, HttpException, InterruptedException {
        URL notifierUrl = vi.getSmileUrl();
        String userName = null;
        // With no smile URL no request is made and userName stays null in the result.
        if (notifierUrl != null) {
            HttpGet get = new HttpGet(notifierUrl.toString());
            HttpResponse response = this.http.execute(get);
            userName = Util.getUserName(response.getEntity().getContent());
            response.getEntity().consumeContent();
        }
        URL url = vi.getVideoUrl();
        // A URL containing "low" marks an economy copy. It is skipped when a low copy is already
        // held or when low copies are not wanted, returning no file and the unchanged status; for
        // example, GET_LOW with a low URL skips.
        if (((nowStatus == NicoContent.Status.GET_LOW) || !needLowFile)
                && url.toString().contains("low")) {
            log.info("エコノミー動画のためスキップ: " + vi.getRealVideoId());
            return new GetFlvResult(null, nowStatus, userName);
        }

        boolean isNotLow = !url.toString().contains("low");
        // The id is validated before it becomes part of a file name, so it cannot add directory
        // parts to the path under saveDir.
        checkVideoId(vi.getRealVideoId());
        File downloadFile = new File(saveDir, np.createFileName(vi.getRealVideoId(), isNotLow));
        HttpGet get = new HttpGet(url.toURI());
        HttpResponse response = this.http.execute(get);

        // A text/plain or text/html reply means the server returned a message instead of video
        // data.
        String contentType = response.getEntity().getContentType().getValue();
        log.debug(contentType);
        log.debug(downloadFile.toString());

        // テキストが返ってきた場合はエラー
        // ファイルなしのGetFlvResultを返す
        if (("text/plain".equals(contentType)) || ("text/html".equals(contentType))) {
            log
                    .error("取得できませんでした. サーバが混みあっている可能性があります: "
                            + vi.getRealVideoId());
            response.getEntity().consumeContent();

            // Status GET_INFO with no file tells the caller the video information is known but the
            // file was not obtained.
            return new GetFlvResult(null, NicoContent.Status.GET_INFO, userName);
        }

        String ext = Util.getExtention(contentType);
        // ダウンロードしつつ保存
        long downloadSize = 0;
        // getContentLength returns -1 when the length is unknown; the log then shows 0 KB by
        // integer division, and the listener receives -1 as the total.
        long fileSize = response.getEntity().getContentLength();
        final int BUF_SIZE = 32768;

        BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
        File file = new File(downloadFile.toString() + "." + ext);
        log.info("保存します(" + (fileSize / 1024) + "KB): " + file.getPath());
        // Both the existing input stream and the output file are closed when the block ends, also
        // when a read or write fails; a partly written file is then left on disk.
        try (in; BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[BUF_SIZE];
            // The listener is called after each chunk of up to 32768 bytes with the total and the
            // cumulative byte count.
            for (int i; (i = in.read(buffer)) != -1;) {
                out.write(buffer, 0, i);
                downloadSize += i;
                listener.progress(fileSize, downloadSize);
            }

            response.getEntity().consumeContent();
        }
        // The saved copy is marked low or full by the same "low" test used for the skip decision.
        if (url.toString().contains("low")) {
            return new GetFlvResult(file, NicoContent.Status.GET_LOW, userName);
        } else {
            return new GetFlvResult(file, NicoContent.Status.GET_FILE, userName);
        }
    }

    /**
     * 動画IDがファイル名の一部として使用できるか検査します。
     * 
     * @param videoId 動画ID
     * @throws IOException ディレクトリ区切りなどを含む場合
     */
    private static void checkVideoId(String videoId) throws IOException {
        // FilenameUtils.getName drops everything up to the last slash or backslash, so any id
        // containing a separator fails the equality test; for "../x" getName gives "x" and the
        // method throws. "." and ".." are rejected separately because they contain no separator.
        if (videoId == null || !videoId.equals(FilenameUtils.getName(videoId))
                || ".".equals(videoId) || "..".equals(videoId)) {
            throw new IOException("不正な動画IDです: " + videoId);
        }
    }

    /**
     * Splits a path-like name into directory and file part and passes the file part as the first
     * NamePattern argument, with the other three left empty.
     */
    public GetFlvResult getFlvFile(VideoInfo vi, String fileName,
            NicoContent.Status nowStatus, boolean needLowFile, ProgressListener listener) throws IOException,
            URISyntaxException, HttpException, InterruptedException {
        String file = FilenameUtils.getName(fileName);
        // The path is split after the last separator. For example, "/tmp/a/sm9" gives file "sm9"
        // and dir "/tmp/a/"; a bare "sm9" gives an empty dir, the working directory.
        String dir = fileName.substring(0, fileName.length() - file.length());
        NamePattern np = new NamePattern(file, "", "", "");
        return getFlvFile(vi, new File(dir).getAbsoluteFile(), np, nowStatus, needLowFile, listener);
    }

    /**
     * flvを取得します。
     * 
     * @param vi
     * @throws IOException サーバーとの通信に失敗
     * @throws URISyntaxException
     * @throws HttpException
     * @throws InterruptedException
     */
    public GetFlvResult getFlvFile(VideoInfo vi, String fileName,
            ProgressListener listener) throws IOException, URISyntaxException, HttpException,
            InterruptedException {
        // Defaults to the GET_INFO status and accepts economy copies.
        return getFlvFile(vi, fileName, NicoContent.Status.GET_INFO, true, listener);
    }

    /**
     * 動画IDをファイル名としてflvを取得します。
     * 
     * @param vi
     * @throws IOException サーバーとの通信に失敗
     * @throws URISyntaxException
     * @throws HttpException
     * @throws InterruptedException
     */
    public GetFlvResult getFlvFile(VideoInfo vi) throws IOException, URISyntaxException,
            HttpException, InterruptedException {
        // The id is checked here too because it is used as the whole file name, which places the
        // video in the working directory.
        checkVideoId(vi.getRealVideoId());
        return getFlvFile(vi, vi.getRealVideoId(), NicoContent.Status.GET_INFO, true,
                ProgressListener.EMPTY_LISTENER);
    }

    /**
     * コメントファイルをダウンロードする。<br>
     * 
     * @param vi
     * @param fileName ファイル名
     * @return コメントファイル
     * @throws Exception
     */
    public File getCommentFile(VideoInfo vi, String fileName) throws Exception {
        // Downloads the ordinary comment thread (no fork attribute).
        return downloadComment(vi, fileName, false);
    }

    /**
     * ＴＣコメントファイルをダウンロードする。<br>
     * 
     * @param vi
     * @param fileName ファイル名
     * @return ＴＣコメントファイル
     * @throws Exception
     */
    public File getTCommentFile(VideoInfo vi, String fileName) throws Exception {
        // Same download with fork="1" added to the request.
        return downloadComment(vi, fileName, true);
    }

    /**
     * コメントファイルをダウンロードする。<br>
     * 途中で失敗しても戻してない。
     * 
     * @param vi
     * @param fileName ファイル名
     * @param isTcomm ＴＣ外コメントの場合true
     * @return コメントファイル
     * @throws Exception
     */
    private File downloadComment(VideoInfo vi, String fileName, boolean isTcomm) throws Exception {
        // Posts a single thread element built from VideoInfo to the message URL and copies the
        // reply byte for byte into a file. The file name gets .xml appended unless it already ends
        // with it, so "sm9" becomes "sm9.xml" and a relative name resolves against the working
        // directory. Any failure is wrapped in one Exception; the response body is consumed and
        // the output closed in finally.
        HttpResponse response = null;
        BufferedOutputStream bos = null;
        try {
            HttpPost post = new HttpPost(vi.getMessageUrl().toString());
            String param = createCommentDownloadParameter(vi, isTcomm);
            StringEntity se = new StringEntity(param);
            post.setEntity(se);
            response = this.http.execute(post);
            InputStream is = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(is);
            // ファイル拡張子のチェック
            String outputFileName;
            if (fileName.endsWith(".xml")) {
                outputFileName = fileName;
            } else {
                outputFileName = fileName + ".xml";
            }
            bos = new BufferedOutputStream(new FileOutputStream(outputFileName));
            byte[] buf = new byte[1024 * 1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = bis.read(buf, 0, buf.length)) > 0) {
                bos.write(buf, 0, read);
            }
            return new File(outputFileName);
        } catch (Exception e) {
            throw new Exception("コメントダウンロードに失敗しました。", e);
        } finally {
            if (response != null) {
                response.getEntity().consumeContent();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * コメントのダウンロードに必要なパラメータを作成する。<br>
     * 
     * @param vi
     * @param isTcomm ＴＣコメントの場合
     * @return
     */
    private String createCommentDownloadParameter(VideoInfo vi, boolean isTcomm) {
        // Key-map entries are appended in map order as attributes. With user id 5, res_from 100,
        // thread 7, key map {threadkey=k} and isTcomm true the result is <thread user_id="5"
        // res_from="100" version="20061206" thread="7" fork="1" threadkey="k" />. With an empty
        // key map no extra attributes are added.
        String tcommStr = isTcomm ? "fork=\"1\" " : "";
        StringBuilder builder = new StringBuilder();
        Set<String> keySet = vi.getKeyMap().keySet();
        for (String key : keySet) {
            builder.append(key).append("=\"").append(vi.getKeyMap().get(key)).append("\" ");
        }
        String officialOption = builder.toString();
        return "<thread user_id=\"" + vi.getUserId() + "\" " + "res_from=\""
                + vi.getResFrom() + "\" " + "version=\"20061206\" " + "thread=\""
                + vi.getThreadId() + "\" " + tcommStr + officialOption + "/>";
    }

    /**
     * 動画をマイリストに登録します。
     * 
     * @param myListId マイリストID
     * @param videoId 動画ID
     * @throws IOException マイリスト登録に失敗
     */
    public void addMyList(String myListId, String videoId) throws IOException {
        // Scrapes item_type, item_id and the API token from the add page, then posts them with the
        // target list id. Each search resumes where the previous one stopped, so the three values
        // must appear in that order on the page; if one is not found, the reader is exhausted and
        // every later value stays null.
        String itemType = null;
        String itemId = null;
        String token = null;

        HttpGet get = new HttpGet(ADD_MYLIST_PAGE + videoId);
        HttpResponse response = this.http.execute(get);
        HttpEntity entity = response.getEntity();
        try {
            InputStream is = entity.getContent();
            // No charset is given, so the page is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // The capture group is greedy, so on a line with several quoted values it runs to the
            // last quote followed by the rest of the pattern.
            Pattern pattern = Pattern
                    .compile("input type=\"hidden\" name=\"item_type\" value=\"(.+)\"");
            while ((line = reader.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    itemType = m.group(1);
                    break;
                }
            }
            pattern = Pattern.compile("input type=\"hidden\" name=\"item_id\" value=\"(.+)\"");
            while ((line = reader.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    itemId = m.group(1);
                    break;
                }
            }
            // The token pattern allows an empty value, and an empty token still passes the null
            // check below.
            pattern = Pattern.compile("NicoAPI\\.token = \"(.*)\";");
            while ((line = reader.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    token = m.group(1);
                    break;
                }
            }
        } finally {
            // Consuming in finally releases the connection even when reading the page throws.
            entity.consumeContent();
        }

        // Any missing value aborts before the POST, with all three values named in the message.
        if (itemType == null || itemId == null || token == null) {
            throw new IOException("マイリスト登録に必要な情報が取得できませんでした。 マイリスト:" + myListId + ", 動画ID:" + videoId
                    + ", item_type:" + itemType + ", item_id:" + itemId + ", token:" + token);
        }

        // The body is assembled by plain concatenation with an empty description; the values are
        // sent as scraped, without URL encoding.
        StringEntity se = new StringEntity("group_id=" + myListId + "&item_type=" + itemType
                + "&item_id=" + itemId + "&description=" + "" + "&token=" + token);
        HttpPost post = new HttpPost("http://www.nicovideo.jp/api/mylist/add");
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setEntity(se);
        response = this.http.execute(post);
        // Only status 200 counts as success; the reply body is discarded without being read.
        int statusCode = response.getStatusLine().getStatusCode();
        response.getEntity().consumeContent();

        if (statusCode != 200) {
            throw new IOException("マイリスト登録に失敗" + "マイリスト:" + myListId + ", 動画ID:" + videoId);
        }
    }
}
