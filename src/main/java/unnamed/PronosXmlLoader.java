/*
 * Downloads XML feeds through the downloader held by AnalyticsManager, parses them with the
 * platform DOM parser and turns their elements into app objects: configuration and notices,
 * bookmaker matches, advice predictions, competitions, user profiles and rankings, recommended
 * predictions and chat messages. Each public fetch method builds a source address or picks a
 * stream number. Most of them first compare the remote timestamp with the one saved in
 * AppPreferences to set dataRefreshed, save the new timestamp and pass the flag to the downloader,
 * and only then open the stream. The private parse methods read short attribute names: optional
 * ones sit in their own try blocks, so a missing or malformed value leaves the field at its
 * default, while required ones throw to the caller. Most fetch methods answer a parse failure by
 * forcing a refresh and parsing a second time, and they report through small result holders with a
 * dataRefreshed flag and sometimes a status code.
 */
package unnamed;

import android.util.SparseArray;

import com.dravavia.dev.parions.juste.pronostics.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Récupère les flux XML (configuration, matchs, conseils, compétitions, profils)
 * et les convertit en objets de l'application.
 */
public class PronosXmlLoader {
    /**
     * Status codes stored in CompetitionsResult.status and ConfResult.status. statusOk follows a
     * successful parse. statusStale marks a parse failure where no second attempt was made, or, in
     * fetchConf, where the second attempt also failed. statusFailed is set when opening or parsing
     * a stream fails and when the retry in fetchCompetitions fails; later steps in the same call
     * may overwrite it.
     */
    public static int statusOk = 1;
    public static int statusStale = 2;
    public static int statusFailed = 3;

    /**
     * Outcome of fetchConf. conf stays null until parseConf returns. conseils starts empty, so
     * callers can iterate it even after a failure. status is 0 until fetchConf assigns one of the
     * codes above.
     */
    public class ConfResult {
        public Defaults conf = null;
        public SparseArray<Conseil> conseils = new SparseArray<>();
        public boolean dataRefreshed = true;
        public int status;

        public ConfResult() {
            super();
        }
    }

    /**
     * Outcome of fetchConseils: advice predictions keyed by their id attribute, with no status
     * code. The map stays empty when both parse attempts fail.
     */
    public class ConseilsResult {
        public SparseArray<Pronostic> conseils = new SparseArray<>();
        public boolean dataRefreshed = true;

        public ConseilsResult() {
        }
    }

    /**
     * Outcome of fetchCompetitions. competitions keeps the document order of the c elements and
     * stays an empty list on failure. Every path through fetchCompetitions sets status.
     */
    public class CompetitionsResult {
        public List<Competition> competitions = new ArrayList<>();
        public boolean dataRefreshed = true;
        public int status;

        public CompetitionsResult() {
        }
    }


    /**
     * Holder for the deprecated fetchMatch. match stays null when the download, the parse or the
     * extraction of the single match fails.
     */
    public class MatchResult {
        public MatchData match;

        public MatchResult() {
        }
    }

    /**
     * Matches keyed by their id attribute, filled by fetchBookmakerMatches and
     * fetchBookmakerMatchesByIds. dataRefreshed defaults to true, and the ByIds variant keeps that
     * value.
     */
    public class BookmakerMatchResult {
        public SparseArray<MatchData> matches = new SparseArray<>();
        public boolean dataRefreshed = true;

        public BookmakerMatchResult() {
            super();
        }

        @Override
        public String toString() {
            return "BookmakerMatchs{" +
                    "liste=" + matches +
                    ", dataRefreshed=" + dataRefreshed +
                    '}';
        }
    }

    /**
     * Outcome of fetchUserList: one PariUser per pr element, keyed by its id attribute.
     */
    public class UserListResult {
        public SparseArray<PariUser> users = new SparseArray<>();
        public boolean dataRefreshed = true;

        public UserListResult() {
            super();
        }

        @Override
        public String toString() {
            return "BookmakerMatchs{" +
                    "liste=" + users +
                    ", dataRefreshed=" + dataRefreshed +
                    '}';
        }
    }

    /**
     * Outcome of fetchProfil. profil starts as a fresh UserProfile, so it is not null even when
     * both parse attempts fail.
     */
    public class ProfilResult {
        public UserProfile profil = new UserProfile();
        public boolean dataRefreshed = true;

        public ProfilResult() {
        }
    }

    /**
     * Ordered list of UserInfo shared by two methods: fetchBankMatches fills it with ranking
     * entries and fetchUsersProfiles with one entry per profile fetched.
     */
    public class MatchListResult {
        public List<UserInfo> users = new ArrayList<>();
        public boolean dataRefreshed = true;

        public MatchListResult() {
        }

        @Override
        public String toString() {
            return "BookmakerMatchs{" +
                    "liste=" + users +
                    ", dataRefreshed=" + dataRefreshed +
                    '}';
        }
    }


    /**
     * Turns every m element, at any depth, into a MatchData keyed by its id attribute; a later
     * element with the same id replaces the earlier one. id and utc are always required, and e1
     * and e2 are required for a match that is kept, so a missing one throws out of the method and
     * the whole batch is lost. When forceReload is false, finished matches are dropped before any
     * further attribute is read. Matches whose competition AnalyticsManager filters are dropped as
     * well.
     */
    private SparseArray<MatchData> parseBookmakerMatches(Document document, boolean forceReload) {

        SparseArray<MatchData> result = new SparseArray<>();
        NodeList nodes = document.getElementsByTagName("m");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            NamedNodeMap attr = node.getAttributes();
            MatchData match = new MatchData();
            try {
                // A missing status makes getNamedItem return null, so the getNodeValue call on it
                // throws. The catch then turns the absent status into an empty string.
                match.status = String.valueOf(attr.getNamedItem("status").getNodeValue());
            } catch (Exception e) {
                match.status = "";
            }
            // A non-numeric id raises NumberFormatException, and nothing in this method catches
            // it.
            match.id = Integer.valueOf(attr.getNamedItem("id").getNodeValue());
            match.date = ShareHelper.parseDate(attr.getNamedItem("utc").getNodeValue());
            // status and date are read before this test, so isFinished can use them. fetchMatch
            // and fetchBookmakerMatchesByIds pass forceReload as true, which keeps finished
            // matches too.
            if (forceReload || !match.isFinished()) {
                try {
                    match.competition = attr.getNamedItem("c").getNodeValue();
                } catch (Exception e) {
                    // competition vide.
                }
                // When c is absent, competition keeps its default, and that default is the value
                // the filter check receives.
                if (!AnalyticsManager.getInstance().isCompetitionFiltered(match.competition)) {
                    match.team1 = attr.getNamedItem("e1").getNodeValue();
                    match.team2 = attr.getNamedItem("e2").getNodeValue();
                    try {
                        match.predictionId = Integer.valueOf(attr.getNamedItem("pid").getNodeValue());
                    } catch (Exception e) {
                    }
                    try {
                        match.matchCode = attr.getNamedItem("m").getNodeValue();
                    } catch (Exception e) {
                    }
                    try {
                        match.stage = attr.getNamedItem("f").getNodeValue();
                    } catch (Exception e) {
                    }
                    try {
                        match.pronostic = attr.getNamedItem("p").getNodeValue();
                    } catch (Exception e) {
                    }
                    try {
                        match.time = attr.getNamedItem("t").getNodeValue();
                    } catch (Exception e) {
                    }
                    try {
                        match.setChannel(attr.getNamedItem("tv").getNodeValue());
                    } catch (Exception e) {
                    }
                    try {
                        // A malformed fdj child makes parseFdjOdds throw. The assignment is then
                        // skipped, so odds keeps its default instead of holding the entries read
                        // before the failure.
                        match.odds = parseFdjOdds(node.getChildNodes());
                    } catch (Exception e) {
                    }
                    try {
                        match.flags = attr.getNamedItem("flg").getNodeValue();
                    } catch (Exception e) {
                    }
                    // Only matches that passed both the finished test and the competition filter
                    // reach the map.
                    result.put(match.id, match);
                }
            }
        }
        return result;
    }


    /**
     * Cette fonction prend en entrée les messages du chat au format XML puis les parse.
     *
     * @param document le document contenant les messages.
     * @return une liste de messages de chat.
     */
    private List<ChatMessage> parseMessages(Document document) {
        // Each msg element, at any depth, gives one ChatMessage in document order. Every attribute
        // is optional: a missing one only prints a stack trace and leaves that field at its
        // default.
        List<ChatMessage> result = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName("msg");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            NamedNodeMap attr = node.getAttributes();
            ChatMessage newMessage = new ChatMessage();
            try {
                newMessage.displayName = attr.getNamedItem("dn").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                newMessage.pseudo = attr.getNamedItem("p").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                newMessage.date = attr.getNamedItem("d").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                newMessage.content = attr.getNamedItem("c").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message is added even when none of its attributes could be read.
            result.add(newMessage);
        }
        return result;
    }

    /**
     * Reads ranking rows from the children of the first element named tag; fetchBankMatches passes
     * by_bank. When no such element exists, item(0) returns null and the resulting
     * NullPointerException propagates, which lets the caller retry.
     */
    private List<UserInfo> parseUserEntries(Document document, String tag) {
        List<UserInfo> result = new ArrayList<>();
        NodeList byBank = document.getElementsByTagName(tag).item(0).getChildNodes();
        for (int i = 0; i < byBank.getLength(); i++) {
            // The loop visits all child nodes, not only elements. DOM returns null attributes for
            // non-element nodes; in that case each lookup below fails inside its try block, and
            // the entry is still appended with default fields.
            NamedNodeMap attr = byBank.item(i).getAttributes();
            UserInfo userInfo = new UserInfo();
            try {
                userInfo.rank = Integer.valueOf(attr.getNamedItem("r").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A privMode value of 1 marks an anonymous user and any other number marks a named
                // one. A missing or non-numeric value leaves the flag at its default.
                userInfo.anonymous = Integer.valueOf(attr.getNamedItem("privMode").getNodeValue()) == 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!userInfo.anonymous) {
                try {
                    userInfo.name = attr.getNamedItem("n").getNodeValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    userInfo.avatarUrl = attr.getNamedItem("l").getNodeValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // Anonymous entries get a localized name from string resources and a fixed
                // placeholder avatar instead of the n and l attributes. This line dereferences the
                // context held by AnalyticsManager, so that context must be set.
                userInfo.name = AnalyticsManager.getInstance().context.getResources().getString(R.string.display_name_anonyme);
                userInfo.avatarUrl = "https://tips.example/app/img/ic_anonymous_user.png";
            }
            try {
                userInfo.pseudo = attr.getNamedItem("p").getNodeValue();
                // dataPath is set to the same value as pseudo, as fetchProfil and
                // fetchUsersProfiles also do. Both stay unset together when p is missing.
                userInfo.dataPath = userInfo.pseudo;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                userInfo.description = attr.getNamedItem("desc").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // d is the fallback for desc. It is read only when desc left description null, so desc
            // wins when both are present.
            if (userInfo.description == null) {
                try {
                    userInfo.description = attr.getNamedItem("d").getNodeValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                userInfo.pronosCount = Integer.valueOf(attr.getNamedItem("nbp").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                userInfo.winsCount = Integer.valueOf(attr.getNamedItem("nbg").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                userInfo.advicesCount = Integer.valueOf(attr.getNamedItem("nba").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The bankroll attribute is b here. Recommended entries use bk, and profiles try
                // bk first and then b.
                userInfo.bankroll = Double.valueOf(attr.getNamedItem("b").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                userInfo.gainRate = Double.valueOf(attr.getNamedItem("gr").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure on any single attribute never drops the entry; only the earlier
            // missing-parent case stops the method.
            result.add(userInfo);
        }
        return result;

    }


    /**
     * Lit les cotes FDJ contenues dans les noeuds "fdj".
     *
     * @param node représente les noeuds où se situent les cotes.
     * @return les cotes indexées par leur index FDJ.
     */
    private OddsMap<Odds> parseFdjOdds(NodeList node) {
        // Only direct children named fdj are read. cotes, indexFdj and type are all required, so
        // one incomplete fdj node throws and the caller discards the whole map. Each Odds object
        // is stored under its indexFdj value.
        OddsMap<Odds> oddsList = new OddsMap<>();
        for (int i = 0; i < node.getLength(); i++) {
            if (node.item(i).getNodeName().equals("fdj")) {
                NamedNodeMap subnode = node.item(i).getAttributes();
                Odds odd = new Odds();
                odd.cotes = subnode.getNamedItem("cotes").getNodeValue();
                odd.index = Integer.valueOf(subnode.getNamedItem("indexFdj").getNodeValue());
                odd.type = subnode.getNamedItem("type").getNodeValue();
                oddsList.put(odd.index, odd);
            }
        }
        return oddsList;
    }

    /**
     * Parse un pronostic recommandé en entrée et retourne un objet pronostic recommandé.
     * Dans la théorie, cette fonction n'est que la continuation de fetchRecommendedPronos.
     *
     * @param documentElement le document XML contenant les informations du document.
     * @return le pronostic recommandé correspondant aux données en entrée.
     */
    private RecommendedPronos parseRecommendedPronos(int id, Document documentElement) {
        // Builds the recommendation tree of idx, then p, then user entry. The i value of each idx
        // element keys a RecommendedIndex. Each p child adds entries under its t value, weighted
        // by f. Each element inside a p becomes one RecommendedEntry. A missing i or t attribute
        // throws out of the method.
        RecommendedPronos recommendedPronos = new RecommendedPronos();
        recommendedPronos.id = id;
        NodeList indexNode = documentElement.getElementsByTagName("idx");
        for (int i = 0; i < indexNode.getLength(); i++) {
            Node currentIndex = indexNode.item(i);
            NamedNodeMap indexAttr = currentIndex.getAttributes();
            int indexId = Integer.valueOf(indexAttr.getNamedItem("i").getNodeValue());
            // A second idx with the same i puts a new RecommendedIndex under that key. The
            // addEntry call below looks the index up by key each time.
            recommendedPronos.indexes.put(indexId, new RecommendedPronos.RecommendedIndex(indexId));
            for (int j = 0; j < currentIndex.getChildNodes().getLength(); j++) {
                Node currentPronos = currentIndex.getChildNodes().item(j);
                if (currentPronos.getNodeName().equals("p")) {
                    NamedNodeMap pronosAttr = currentIndex.getChildNodes().item(j).getAttributes();
                    String pronostic = pronosAttr.getNamedItem("t").getNodeValue();
                    // favorite stays 0.0 when f is missing or is not a number.
                    Double favorite = 0.0;
                    try {
                        favorite = Double.valueOf(currentPronos.getAttributes().getNamedItem("f").getNodeValue());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Every element child of a p is read as a user entry. Other children, such as
                    // the white space between entries, are skipped.
                    for (int k = 0; k < currentPronos.getChildNodes().getLength(); k++) {
                        Node pronoUser = currentPronos.getChildNodes().item(k);
                        if (pronoUser.getNodeType() != Node.ELEMENT_NODE) continue;
                        NamedNodeMap pronoUserAttr = pronoUser.getAttributes();
                        // The i attribute of a user entry is required and becomes the id passed to
                        // RecommendedEntry. A missing one throws out of the whole parse.
                        int pronoId = Integer.valueOf(pronoUserAttr.getNamedItem("i").getNodeValue());
                        UserInfo userInfo = new UserInfo();

                        try {
                            userInfo.anonymous = Integer.valueOf(pronoUserAttr.getNamedItem("privMode").getNodeValue()) == 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userInfo.rank = Integer.valueOf(pronoUserAttr.getNamedItem("r").getNodeValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Name and avatar are read from dn and l only for named users. For
                        // anonymous ones the placeholder values below take their place.
                        if (!userInfo.anonymous) {
                            try {
                                userInfo.name = pronoUserAttr.getNamedItem("dn").getNodeValue();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                userInfo.avatarUrl = pronoUserAttr.getNamedItem("l").getNodeValue();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            // Unlike parseUserEntries, this branch uses the fixed text Anonyme as
                            // the name instead of a string resource.
                            userInfo.name = "Anonyme";
                            userInfo.avatarUrl = "https://tips.example/app/img/ic_anonymous_user.png";
                        }
                        try {
                            userInfo.pseudo = pronoUserAttr.getNamedItem("p").getNodeValue();
                            userInfo.dataPath = userInfo.pseudo;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userInfo.description = pronoUserAttr.getNamedItem("d").getNodeValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userInfo.pronosCount = Integer.valueOf(pronoUserAttr.getNamedItem("nbp").getNodeValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userInfo.winsCount = Integer.valueOf(pronoUserAttr.getNamedItem("nbg").getNodeValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userInfo.advicesCount = Integer.valueOf(pronoUserAttr.getNamedItem("nba").getNodeValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userInfo.bankroll = Double.valueOf(pronoUserAttr.getNamedItem("bk").getNodeValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userInfo.gainRate = Double.valueOf(pronoUserAttr.getNamedItem("gr").getNodeValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Entries are grouped under their prediction text t inside the index found
                        // by indexId, and each carries the favorite value of its p.
                        recommendedPronos.indexes.get(indexId).addEntry(pronostic, favorite, new RecommendedPronos.RecommendedEntry(userInfo, pronoId));
                    }
                }
            }
        }
        return recommendedPronos;
    }

    /**
     * Decrypts one configuration value with CipherHelper and converts the result to a String. Any
     * failure prints a stack trace and yields an empty string, so parseConf adds an empty source
     * instead of throwing.
     */
    private String decryptValue(String value) {
        CipherHelper cipher = new CipherHelper("REPLACE_WITH_KEY");
        try {
            return new String(cipher.decrypt(value));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }


    /**
     * One Competition per c element, in document order. id, n and f are each optional, so an
     * element with none of them still yields a Competition with default fields. A null document
     * throws, and the caller relies on that to trigger its retry.
     */
    private List<Competition> parseCompetitions(Document docFile) {
        List<Competition> competitions = new ArrayList<>();
        NodeList nodeX = docFile.getElementsByTagName("c");
        for (int i = 0; i < nodeX.getLength(); i++) {
            Node nNode = nodeX.item(i);
            NamedNodeMap attr = nNode.getAttributes();
            Competition competition = new Competition();
            try {
                competition.id = Integer.valueOf(attr.getNamedItem("id").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                competition.name = attr.getNamedItem("n").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                competition.flagUrl = attr.getNamedItem("f").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The competition is appended whatever its attributes held.
            competitions.add(competition);
        }
        return competitions;

    }


    /**
     * Reads the first u element into a UserProfile, keeping most figures in res.info. Without a u
     * element, item(0) is null and the NullPointerException reaches the caller, which treats it as
     * a parse failure.
     */
    private UserProfile parseProfil(Document docFile, boolean anonAcceptable) {
        UserProfile res = new UserProfile();
        NodeList nodeX = docFile.getElementsByTagName("u");
        Node nNode = nodeX.item(0);
        NamedNodeMap attr = nNode.getAttributes();
        try {
            res.userId = attr.getNamedItem("id").getNodeValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.anonymous = Integer.valueOf(attr.getNamedItem("privMode").getNodeValue()) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The placeholder name and avatar replace dn and pUrl only when the profile is anonymous
        // and the caller accepts that. Otherwise dn and pUrl are read even for an anonymous
        // profile, which is what fetchProfil does when anonyme is false.
        if (res.info.anonymous && anonAcceptable){
            res.info.name = "Anonyme";
            res.info.avatarUrl = "https://tips.example/app/img/ic_anonymous_user.png";
        }else{
            try {
                res.info.name = attr.getNamedItem("dn").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                res.info.avatarUrl = attr.getNamedItem("pUrl").getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            res.setBetMode(attr.getNamedItem("betMode").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.description = attr.getNamedItem("d").getNodeValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.gainRate = Double.valueOf(attr.getNamedItem("gr").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.winsCount = Integer.valueOf(attr.getNamedItem("nbg").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.pronosCount = Integer.valueOf(attr.getNamedItem("nbp").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.followingCount = Integer.valueOf(attr.getNamedItem("nbfr").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.followersCount = Integer.valueOf(attr.getNamedItem("nbfo").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.advicesCount = Integer.valueOf(attr.getNamedItem("nba").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            res.info.bankroll = Double.valueOf(attr.getNamedItem("bk").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // bk is preferred and b is read only when bk left bankroll null. For example, with bk
        // missing and b="150.5", the bankroll is 150.5.
        if (res.info.bankroll == null) {
            try {
                res.info.bankroll = Double.valueOf(attr.getNamedItem("b").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            res.info.rank = Integer.valueOf(attr.getNamedItem("rk").getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same d value is stored on res.info too, so the profile and its UserInfo carry the
        // same description.
        try {
            res.info.description = attr.getNamedItem("d").getNodeValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;

    }


    /**
     * Retire tous les caractères qui ne sont pas des lettres.
     *
     * @param input la chaîne à traiter
     * @return la chaîne après application du filtre.
     */
    private String keepLettersOnly(String input) {
        // Only ASCII letters survive. For example, jean-paul_42 becomes jeanpaul, and accented
        // letters are removed as well.
        return input.replaceAll("[^a-zA-Z]+", "");
    }

    /**
     * version, app_version, z, nf, i and fi are required; a missing or non-numeric one throws into
     * the caller's retry handling. If there are several conf elements, the scalar fields end with
     * the last one's values, while sources collect from all of them. With no conf element the
     * result is an empty Defaults.
     */
    private Defaults parseConf(Document docFile) {
        Defaults defaultsObject = new Defaults();
        NodeList nodeX = docFile.getElementsByTagName("conf");
        for (int i = 0; i < nodeX.getLength(); i++) {
            Node nNode = nodeX.item(i);
            NamedNodeMap attr = nNode.getAttributes();
            defaultsObject.version = attr.getNamedItem("version").getNodeValue();
            defaultsObject.appVersion = attr.getNamedItem("app_version").getNodeValue();
            defaultsObject.zone = Integer.valueOf(attr.getNamedItem("z").getNodeValue());
            defaultsObject.notifFrequency = Integer.valueOf(attr.getNamedItem("nf").getNodeValue());
            defaultsObject.interstitialMode = Integer.valueOf(attr.getNamedItem("i").getNodeValue());
            defaultsObject.interstitialFreq = Integer.valueOf(attr.getNamedItem("fi").getNodeValue());
            // Traitement des domaines (valeurs chiffrées)
            NodeList cNode = nodeX.item(i).getChildNodes();
            for (int d = 0; d < cNode.getLength(); d++) {
                // Only direct children named d count. The d attribute of each is decrypted; a
                // missing attribute throws out of parseConf, while a decryption failure adds an
                // empty string.
                if (cNode.item(d).getNodeName().equals("d"))
                    defaultsObject.sources.add(decryptValue(cNode.item(d).getAttributes().getNamedItem("d").getNodeValue()));
            }
        }
        return defaultsObject;
    }


    /**
     * Lit les conseils du document et ne garde que ceux publiés et actifs.
     *
     * @param docFile document contenant les informations en XML à parser.
     * @return retourne une liste de SparseArray<Conseil>.
     */
    private SparseArray<Conseil> parseConseils(Document docFile) {
        // Reads every conseil element. id_conseil, state, date_debut and date_fin are required and
        // throw when absent, which fails the whole call.
        SparseArray<Conseil> conseils = new SparseArray<>();
        NodeList nodeX = docFile.getElementsByTagName("conseil");
        for (int i = 0; i < nodeX.getLength(); i++) {
            Node nNode = nodeX.item(i);
            NamedNodeMap attr = nNode.getAttributes();
            Conseil tmpConseil = new Conseil();
            tmpConseil.id = Integer.valueOf(attr.getNamedItem("id_conseil").getNodeValue());
            tmpConseil.state = attr.getNamedItem("state").getNodeValue();
            tmpConseil.startDate = ShareHelper.parseDate(attr.getNamedItem("date_debut").getNodeValue());
            tmpConseil.endDate = ShareHelper.parseDate(attr.getNamedItem("date_fin").getNodeValue());
            try {
                Integer.valueOf(attr.getNamedItem("closable").getNodeValue()).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // under is optional, and setUnder receives its raw text.
                tmpConseil.setUnder(attr.getNamedItem("under").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Vérification si publish && valide
            if (tmpConseil.state.equals("publish") && tmpConseil.isActive()) {
                // The conseil text is read only for notices that are kept, so it is required only
                // for published, active ones. A later notice with the same id replaces an earlier
                // one.
                tmpConseil.content = attr.getNamedItem("conseil").getNodeValue();
                conseils.put(tmpConseil.id, tmpConseil);
            }
        }
        return conseils;
    }


    /**
     * Builds one PariUser per pr element, keyed by its required id. v and g fill score and
     * bestScore when present, and each direct child named p adds one prediction through
     * addPronoUser.
     */
    private SparseArray<PariUser> parsePronos(Document docFile) {
        SparseArray<PariUser> result = new SparseArray<>();
        NodeList nodeX = docFile.getElementsByTagName("pr");
        for (int i = 0; i < nodeX.getLength(); i++) {
            Node nNode = nodeX.item(i);
            NamedNodeMap attr = nNode.getAttributes();
            PariUser pariUser = new PariUser();
            pariUser.idPari = Integer.valueOf(attr.getNamedItem("id").getNodeValue());
            try {
                pariUser.score = Double.valueOf(attr.getNamedItem("v").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                pariUser.bestScore = Double.valueOf(attr.getNamedItem("g").getNodeValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int j = 0; j < nodeX.item(i).getChildNodes().getLength(); j++) {
                NamedNodeMap childNodeAttr;
                if (nodeX.item(i).getChildNodes().item(j).getNodeName().equals("p")) {
                    childNodeAttr = nodeX.item(i).getChildNodes().item(j).getAttributes();
                    // Defaults used for missing attributes: -1 for the ids and the index, an empty
                    // prediction and a scale of 1.0. For example, <p m="12" p="1"/> leads to
                    // addPronoUser(-1, 12, "1", -1, 1.0).
                    int idMatch = -1;
                    int idPronostic = -1;
                    String pronostic = "";
                    int index = -1;
                    double scale = 1.0;
                    try {
                        idPronostic = Integer.valueOf(childNodeAttr.getNamedItem("id").getNodeValue());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        idMatch = Integer.valueOf(childNodeAttr.getNamedItem("m").getNodeValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        pronostic = childNodeAttr.getNamedItem("p").getNodeValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        index = Integer.valueOf(childNodeAttr.getNamedItem("i").getNodeValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        scale = Double.valueOf(childNodeAttr.getNamedItem("c").getNodeValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pariUser.addPronoUser(idPronostic, idMatch, pronostic, index, scale);
                }
            }
            // A later pr with the same id replaces the earlier PariUser in the result.
            result.put(pariUser.idPari, pariUser);
        }
        return result;
    }


    /**
     * Reads every p element, at any depth, into a Pronostic keyed by id. id is always required,
     * and utc, e1, e2, int, a and fav become required once an entry passes the expiry and filter
     * checks, so one missing value throws and the caller retries the whole stream.
     */
    private SparseArray<Pronostic> parseConseilList(Document docFile) {
        SparseArray<Pronostic> result = new SparseArray<>();
        NodeList nodeX = docFile.getElementsByTagName("p");
        for (int i = 0; i < nodeX.getLength(); i++) {
            Node nNode = nodeX.item(i);
            NamedNodeMap attr = nNode.getAttributes();
            Pronostic pronosConseil = new Pronostic();
            // An absent status becomes an empty string, as in parseBookmakerMatches.
            try {
                pronosConseil.status = attr.getNamedItem("status").getNodeValue();
            } catch (Exception e){
                pronosConseil.status = "";
            }
            pronosConseil.id = Integer.valueOf(attr.getNamedItem("id").getNodeValue());
            // isExpired is tested twice. The first test runs with only status set, so an entry can
            // be discarded before its date is parsed; the second runs after date is filled in.
            if (!pronosConseil.isExpired()) {
                pronosConseil.date = ShareHelper.parseDate(attr.getNamedItem("utc").getNodeValue());
                if (!pronosConseil.isExpired()) {
                    try {
                        pronosConseil.competition = attr.getNamedItem("c").getNodeValue();
                    } catch (Exception e) {
                        // competition vide.
                    }
                    // A filtered competition drops the entry before its required team and text
                    // attributes are read.
                    if(!AnalyticsManager.getInstance().isCompetitionFiltered(pronosConseil.competition)) {
                        pronosConseil.team1 = attr.getNamedItem("e1").getNodeValue();
                        pronosConseil.team2 = attr.getNamedItem("e2").getNodeValue();
                        pronosConseil.title = attr.getNamedItem("int").getNodeValue();
                        pronosConseil.message = attr.getNamedItem("a").getNodeValue();
                        try {
                            pronosConseil.index = Integer.valueOf(attr.getNamedItem("i").getNodeValue());
                        } catch (Exception e) {
                            // Exception if the parsed value is not an integer
                        }
                        pronosConseil.favorite = attr.getNamedItem("fav").getNodeValue();
                        try {
                            pronosConseil.home = attr.getNamedItem("h").getNodeValue();
                        } catch (Exception e) {
                        }
                        try {
                            pronosConseil.matchCode = attr.getNamedItem("m").getNodeValue();
                        } catch (Exception e) {
                        }
                        try {
                            pronosConseil.stage = attr.getNamedItem("f").getNodeValue();
                        } catch (Exception e) {
                        }
                        try {
                            pronosConseil.pronostic = attr.getNamedItem("p").getNodeValue();
                        } catch (Exception e) {
                        }
                        try {
                            pronosConseil.time = attr.getNamedItem("t").getNodeValue();
                        } catch (Exception e) {
                        }
                        try {
                            pronosConseil.flags = attr.getNamedItem("flg").getNodeValue();
                        } catch (Exception e) {
                        }
                        try {
                            pronosConseil.setChannel(attr.getNamedItem("tv").getNodeValue());
                        } catch (Exception e) {
                        }
                        try {
                            pronosConseil.odds = parseFdjOdds(nodeX.item(i).getChildNodes());
                        } catch (Exception e) {
                        }
                        // Entries are keyed by id, so a later p element with the same id replaces
                        // an earlier one.
                        result.put(pronosConseil.id, pronosConseil);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Downloads and parses chat messages. The address joins the base address, dataPath and the
     * match id with no separator, so dataPath needs its own trailing slash: dataPath chat/ and
     * matchid 42 give the base followed by chat/42. The refresh flag is forced on, and any failure
     * yields an empty list.
     */
    public List<ChatMessage> fetchMessages(int matchid, String dataPath) {
        List<ChatMessage> chatMessages = new ArrayList<>();
        AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        String address = String.format("%s%s%d", "https://tips.example/app/",dataPath,matchid);

        try {
            db = dbf.newDocumentBuilder();
            InputStream is = AnalyticsManager.getInstance().downloader.openStream(new SourceRegistry.Request(address));
            Document dom = db.parse(is);
            chatMessages = parseMessages(dom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatMessages;
    }


    /**
     * Fetches a single match file with forceReload true, so a finished match is still returned.
     * valueAt(0) throws when the parse kept nothing, for example when the competition is filtered,
     * and the catch then leaves match null.
     */
    @Deprecated
    public MatchResult fetchMatch(Integer matchId) {
        String url = String.format("%s%s%d","https://tips.example/app/","cache/matchs/",(matchId));
        MatchResult result = new MatchResult();

        AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            InputStream is = AnalyticsManager.getInstance().downloader.openStream(new SourceRegistry.Request(url));
            Document dom = db.parse(is);
            SparseArray<MatchData> matches = parseBookmakerMatches(dom, true);
            // Extraction du seul item qui nous intéresse
            result.match = matches.valueAt(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Loads stream 3 into unfinished matches of unfiltered competitions. dataRefreshed is true
     * when the remote timestamp is known and either nothing was stored yet (0) or the stored value
     * differs. For example, stored 1200 with remote 1300 gives true, remote 1200 gives false, and
     * remote -1 gives false.
     */
    public BookmakerMatchResult fetchBookmakerMatches() {
        BookmakerMatchResult result = new BookmakerMatchResult();
        // Vérification de l'existance d'une nouvelle version (flux 3 : matchs bookmaker)
        int lastTimeStampBeforeDownload = AppPreferences.getInstance().getLastTimestamp(Integer.valueOf(3));
        int lastTimeStampAfterDownload = AnalyticsManager.getInstance().downloader.getRemoteTimestamp(3);
        if (lastTimeStampAfterDownload != -1) {
            if (lastTimeStampBeforeDownload == 0 || lastTimeStampAfterDownload != lastTimeStampBeforeDownload) {
                result.dataRefreshed = true;
            } else {
                result.dataRefreshed = false;
            }
        } else {
            result.dataRefreshed = false;
        }


        // on stocke le timestamp
        AppPreferences.getInstance().setLastTimestamp(3, Integer.valueOf(lastTimeStampAfterDownload));
        // The remote timestamp is saved before parsing, even when it is -1. The retry test below
        // reads the value stored at the start of this call, so a -1 saved now disables the retry
        // on the next call. The downloader flag is set to match before the stream is opened.
        AnalyticsManager.getInstance().downloader.setDataRefreshed(result.dataRefreshed);
        // Traitement du flux
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // db and dom start null, so a failed download or parse leaves dom null. The parse below
        // then throws on it, and control falls into the retry branch.
        DocumentBuilder db = null;
        Document dom = null;
        try {
            db = dbf.newDocumentBuilder();
            dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(3));
        } catch (Exception e) {
        }
        try {
            // On ne garde que les matches non terminés des compétitions non filtrées.
            result.matches = parseBookmakerMatches(dom, false);
        } catch (Exception e) {
            // On retry, the result is marked refreshed and the downloader flag is forced on before
            // the stream is reopened and parsed again with the same builder. If db itself could
            // not be created, the retry throws and only prints its stack trace.
            if (lastTimeStampBeforeDownload != -1) {
                result.dataRefreshed |= true;
                AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
                // on procède à une seconde tentative.
                try {
                    result.matches = parseBookmakerMatches(db.parse(AnalyticsManager.getInstance().downloader.openStream(3)), false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Fetches each listed match file directly over a URLConnection, one after another, and merges
     * them into one parse. Unlike the other fetch methods, it neither checks timestamps nor
     * touches the downloader flag. Any network or parse error propagates and abandons the whole
     * set. An empty set yields an empty result.
     */
    public BookmakerMatchResult fetchBookmakerMatchesByIds(Set<Integer> match_id_list)
            throws IOException, ParserConfigurationException, SAXException {

        BookmakerMatchResult result = new BookmakerMatchResult();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document ref = docBuilder.newDocument();
        // Create Root Element
        Element rootElement = ref.createElement("fake");
        // This synthetic document, with a root named fake, collects the fetched roots.
        // parseBookmakerMatches searches all descendants, so it finds m elements whether each
        // fetched root is an m itself or contains them.
        ref.appendChild(rootElement);

        for (Integer id : match_id_list) {
            // Fetch Element
            URL url = new URL(SourceRegistry.resolve(String.format("%s%s%s","https://tips.example/app/","cache/matchs/",id.toString())));
            // The address is passed through SourceRegistry.resolve before the connection is
            // opened.
            URLConnection connection = url.openConnection();
            // Each request may wait up to 120000 ms, two minutes, to connect and as long again to
            // read.
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            // The format call yields the Referer value ng-1.
            connection.setRequestProperty("Referer", String.format("ng%s", -1));
            InputStream is = connection.getInputStream();
            Document tmp;
            try {
                // The finally block closes the stream whether or not parsing succeeds.
                tmp = dBuilder.parse(is);
            } finally {
                is.close();
            }
            Element el = tmp.getDocumentElement();
            // importNode with deep set to true copies the fetched root and its subtree into the
            // synthetic document. The copy is needed because a node can only be appended within
            // the document that owns it.
            rootElement.appendChild(ref.importNode(el, true));
        }
        // forceReload true keeps finished matches, but filtered competitions are still removed.
        result.matches = parseBookmakerMatches(ref, true);
        result.dataRefreshed = true;
        return result;
    }


    /**
     * Loads the ps.xml prediction file of one user into PariUser entries. The timestamp test
     * matches fetchBookmakerMatches but uses a per-user preference key, and here the timestamp is
     * saved only when the remote check returned something other than -1.
     */
    public UserListResult fetchUserList(String userName) {
        String dataPath = String.format("%s%s/%s","https://tips.example/app/","cache/users/",userName);
        UserListResult result = new UserListResult();
        String targetFileAddress = String.format("%s/ps.xml", dataPath);
        // The cache file name and the preference key keep only the ASCII letters of the name:
        // Ana_99 gives ps-Ana.xml and the key ps-Ana. Names that differ only in other characters
        // therefore share both.
        String cacheFileName = String.format("ps-%s.xml", keepLettersOnly(userName));
        SourceRegistry.Request request = new SourceRegistry.Request(targetFileAddress, cacheFileName);
        String keyPreference = String.format("ps-%s", keepLettersOnly(userName));
        int lastTimeStampBeforeDownload = AppPreferences.getInstance().getLastTimestamp(keyPreference);
        int lastTimeStampAfterDownload = AnalyticsManager.getInstance().downloader.getRemoteTimestamp(targetFileAddress);
        if (lastTimeStampAfterDownload != -1) {
            if (lastTimeStampBeforeDownload == 0 || lastTimeStampAfterDownload != lastTimeStampBeforeDownload) {
                result.dataRefreshed = true;
            } else {
                result.dataRefreshed = false;
            }
            // on stocke le timestamp
            AppPreferences.getInstance().setLastTimestamp(keyPreference, Integer.valueOf(lastTimeStampAfterDownload));
        } else {
            result.dataRefreshed = false;
        }
        AnalyticsManager.getInstance().downloader.setDataRefreshed(result.dataRefreshed);

        // Traitement du flux
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document dom = null;
        try {
            db = dbf.newDocumentBuilder();
            dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(request));
        } catch (Exception e) {
        }
        // A null dom from a failed first attempt makes parsePronos throw, which leads to the retry
        // when the remote timestamp was known.
        try {
            result.users = parsePronos(dom);
        } catch (Exception e) {
            if (lastTimeStampAfterDownload != -1) {
                result.dataRefreshed |= true;
                AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
                // on procède à une seconde tentative.
                try {
                    result.users = parsePronos(db.parse(AnalyticsManager.getInstance().downloader.openStream(request)));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Loads the profil.xml file of one user. anonyme is passed to parseProfil as the permission to
     * show the anonymous placeholder. Cache and preference naming follow fetchUserList, with the
     * profil- prefix.
     */
    public ProfilResult fetchProfil(String userName, boolean anonyme) {
        String dataPath = String.format("%s%s/%s","https://tips.example/app/","cache/users/",userName);
        ProfilResult result = new ProfilResult();
        String targetFileAddress = String.format("%s/profil.xml", dataPath);
        String cacheFileName = String.format("profil-%s.xml", keepLettersOnly(userName));
        String keyPreference = String.format("profil-%s", keepLettersOnly(userName));
        SourceRegistry.Request request = new SourceRegistry.Request(targetFileAddress, cacheFileName);
        int lastTimeStampBeforeDownload = AppPreferences.getInstance().getLastTimestamp(keyPreference);
        int lastTimeStampAfterDownload = AnalyticsManager.getInstance().downloader.getRemoteTimestamp(targetFileAddress);
        if (lastTimeStampAfterDownload != -1) {
            if (lastTimeStampBeforeDownload == 0 || lastTimeStampAfterDownload != lastTimeStampBeforeDownload) {
                result.dataRefreshed = true;
            } else {
                result.dataRefreshed = false;
            }
            // on stocke le timestamp
            AppPreferences.getInstance().setLastTimestamp(keyPreference, Integer.valueOf(lastTimeStampAfterDownload));
        } else {
            result.dataRefreshed = false;
        }


        AnalyticsManager.getInstance().downloader.setDataRefreshed(result.dataRefreshed);

        // Traitement du flux
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document dom = null;
        try {
            db = dbf.newDocumentBuilder();
            dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(request));
        } catch (Exception e) {
        }
        try {
            result.profil = parseProfil(dom, anonyme);
            // pseudo and dataPath come from the requested userName, not from the file, on both the
            // first path and the retry path.
            result.profil.info.pseudo = userName;
            result.profil.info.dataPath = userName;
        } catch (Exception e) {
            // The retry runs only when the remote timestamp was known; otherwise profil stays a
            // fresh UserProfile.
            if (lastTimeStampAfterDownload != -1) {
                result.dataRefreshed |= true;
                AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
                try {
                    result.profil = parseProfil(db.parse(AnalyticsManager.getInstance().downloader.openStream(request)), anonyme);
                    result.profil.info.pseudo = userName;
                    result.profil.info.dataPath = userName;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * @param isMonth true le fichier est au format monthly, false, le fichier est au format all.
     */
    public MatchListResult fetchBankMatches(boolean isMonth) {
        // isMonth chooses between rbp_month.gz with the key rbp_month_lastupdate and rbp.gz with
        // the key rbp. Both files are parsed from their by_bank element, and timestamp handling
        // matches fetchUserList.
        String keyPreference;
        MatchListResult result = new MatchListResult();
        String targetFileAddress;
        if (isMonth) {
            targetFileAddress = String.format("%s%s/rbp_month.gz", "https://tips.example/app/", "cache/users/");
            keyPreference = "rbp_month_lastupdate";
        } else {
            targetFileAddress = String.format("%s%s/rbp.gz", "https://tips.example/app/", "cache/users/");
            keyPreference = "rbp";
        }
        int lastTimeStampBeforeDownload = AppPreferences.getInstance().getLastTimestamp(keyPreference);
        int lastTimeStampAfterDownload = AnalyticsManager.getInstance().downloader.getRemoteTimestamp(targetFileAddress);
        if (lastTimeStampAfterDownload != -1) {
            if (lastTimeStampBeforeDownload == 0 || lastTimeStampAfterDownload != lastTimeStampBeforeDownload) {
                result.dataRefreshed = true;
            } else {
                result.dataRefreshed = false;
            }
            AppPreferences.getInstance().setLastTimestamp(keyPreference, Integer.valueOf(lastTimeStampAfterDownload));
        } else {
            result.dataRefreshed = false;
        }
        AnalyticsManager.getInstance().downloader.setDataRefreshed(result.dataRefreshed);

        // Préparation du parsing
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document dom = null;
        try {
            db = dbf.newDocumentBuilder();
            // Unlike the per-user requests, this request carries no cache file name.
            dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(new SourceRegistry.Request(targetFileAddress)));
        } catch (Exception e) {
        }
        try {
            // A document without a by_bank element throws in parseUserEntries. That counts as a
            // failure and triggers the retry.
            result.users = parseUserEntries(dom,"by_bank");
        } catch (Exception e) {
            if (lastTimeStampAfterDownload != -1) {
                result.dataRefreshed |= true;
                AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
                // on procède à une seconde tentative.
                try {
                    result.users = parseUserEntries(db.parse(AnalyticsManager.getInstance().downloader.openStream(new SourceRegistry.Request(targetFileAddress))),"by_bank");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Downloads and parses one recommendation file. The method is synchronized, so concurrent
     * calls on the same loader run one at a time. ParserConfigurationException, SAXException,
     * IOException and IllegalArgumentException are printed and turned into an empty
     * RecommendedPronos; the last one includes NumberFormatException from a non-numeric i. A
     * missing required attribute raises a NullPointerException, which is not caught and reaches
     * the caller.
     */
    public synchronized RecommendedPronos fetchRecommendedPronos(int recogID) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            String address = String.format("%s%s/%d","https://tips.example/app/","cache/recommended/",recogID);
            AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
            // The cache key is r followed by SourceRegistry.cacheKey of the address, and
            // openStream receives a second argument of true here.
            Document dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(new SourceRegistry.Request(address, "r" + SourceRegistry.cacheKey(address)), true));

            if (dom != null) {
                return parseRecommendedPronos(recogID, dom);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // This fallback is built without recogID, so its id keeps the default.
        return new RecommendedPronos();
    }


    /**
     * Cette fonction récupère la liste des compétitions.
     *
     * @return status de la requête.
     */
    public CompetitionsResult fetchCompetitions() {
        // Loads stream 4 into the competition list, using the same timestamp test and
        // unconditional save as fetchBookmakerMatches, and also reports a status.
        CompetitionsResult competitionsResult = new CompetitionsResult();
        // Vérification de l'existance d'une nouvelle version (flux 4 : compétitions)
        int lastTimeStampBeforeDownload = AppPreferences.getInstance().getLastTimestamp(Integer.valueOf(4));
        int lastTimeStampAfterDownload = AnalyticsManager.getInstance().downloader.getRemoteTimestamp(4);
        if (lastTimeStampAfterDownload != -1) {
            if (lastTimeStampBeforeDownload == 0 || lastTimeStampAfterDownload != lastTimeStampBeforeDownload) {
                competitionsResult.dataRefreshed = true;
            } else {
                competitionsResult.dataRefreshed = false;
            }
        } else {
            competitionsResult.dataRefreshed = false;
        }
        // on stocke le timestamp
        AppPreferences.getInstance().setLastTimestamp(4, Integer.valueOf(lastTimeStampAfterDownload));
        AnalyticsManager.getInstance().downloader.setDataRefreshed(competitionsResult.dataRefreshed);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document dom = null;
        try {
            db = dbf.newDocumentBuilder();
            dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(4));
        } catch (Exception e) {
            // This statusFailed does not last: the parse below runs on the null dom, throws, and
            // the catch replaces the status.
            competitionsResult.status = PronosXmlLoader.statusFailed;
        }
        // Traitement des données
        try {
            competitionsResult.competitions = parseCompetitions(dom);
            competitionsResult.status = PronosXmlLoader.statusOk;
        } catch (Exception e) {
            // The retry runs only when the stored timestamp read at the start was not -1. For
            // example, a -1 stored by an earlier unreachable check gives statusStale with an empty
            // list.
            if (lastTimeStampBeforeDownload != -1) {
                competitionsResult.dataRefreshed |= true;
                AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
                // on procède à une seconde tentative.
                try {
                    competitionsResult.competitions = parseCompetitions(db.parse(AnalyticsManager.getInstance().downloader.openStream(4)));
                    competitionsResult.status = PronosXmlLoader.statusOk;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    competitionsResult.status = PronosXmlLoader.statusFailed;
                }
            } else {
                competitionsResult.status = PronosXmlLoader.statusStale;
            }
        }
        return competitionsResult;
    }


    /**
     * Fetches profil.xml for each comma-separated user id in turn, always with the refresh flag on
     * and with no timestamp check. parseProfil is called with true, so anonymous profiles show the
     * placeholder name and avatar. A user whose download or parse fails is skipped and the others
     * are still returned in input order; an empty string returns an empty list.
     */
    public MatchListResult fetchUsersProfiles(String userIds, boolean anonyme) {
        MatchListResult result = new MatchListResult();
        result.dataRefreshed = true;
        AnalyticsManager.getInstance().downloader.setDataRefreshed(result.dataRefreshed);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        if (!userIds.equals("")){
            // on va parser
            for (String splited : userIds.split(",")) {

                try {
                    db = dbf.newDocumentBuilder();
                    // Each id is inserted as a path segment under cache/users/.
                    String targetFileAddress = String.format("%s%s/%s/profil.xml","https://tips.example/app/","cache/users/",splited);
                    AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
                    Document dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(new SourceRegistry.Request(targetFileAddress)));
                    try {
                        // The file is parsed even for a hidden profile; only the name and avatar
                        // are replaced.
                        UserInfo info = parseProfil(dom, true).info;
                        info.pseudo = splited;
                        info.dataPath = splited;
                        result.users.add(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }


    /**
     * Loads stream 1, which carries both the configuration and the notices, and parses both from
     * the same document. The timestamp test and its unconditional save follow
     * fetchBookmakerMatches.
     */
    public ConfResult fetchConf() {
        ConfResult confResult = new ConfResult();
        // Vérification de l'existance d'une nouvelle version (flux 1 : configuration)
        int lastTimeStampBeforeDownload = AppPreferences.getInstance().getLastTimestamp(Integer.valueOf(1));
        int lastTimeStampAfterDownload = AnalyticsManager.getInstance().downloader.getRemoteTimestamp(1);
        if (lastTimeStampAfterDownload != -1) {
            if (lastTimeStampBeforeDownload == 0 || lastTimeStampAfterDownload != lastTimeStampBeforeDownload) {
                confResult.dataRefreshed = true;
            } else {
                confResult.dataRefreshed = false;
            }
        } else {
            confResult.dataRefreshed = false;
        }
        // on stocke le timestamp
        AppPreferences.getInstance().setLastTimestamp(1, Integer.valueOf(lastTimeStampAfterDownload));
        AnalyticsManager.getInstance().downloader.setDataRefreshed(confResult.dataRefreshed);


        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document dom = null;
        try {
            db = dbf.newDocumentBuilder();
            dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(1));
        } catch (Exception e) {
            confResult.status = PronosXmlLoader.statusFailed;
        }
        // Traitement des données
        try {
            // parseConf runs before parseConseils, so if only the notices fail, the conf field
            // already holds the parsed Defaults when the catch runs.
            confResult.conf = parseConf(dom);
            confResult.conseils = parseConseils(dom);
            confResult.status = PronosXmlLoader.statusOk;
        } catch (Exception e) {
            e.printStackTrace();
            // on procède à une seconde tentative.
            AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
            // The retry reparses stream 1 with refresh forced and returns as soon as it succeeds.
            // When the remote timestamp was -1, no retry is made. Either way, a failure ends with
            // statusStale, which also overwrites an earlier statusFailed.
            if (lastTimeStampAfterDownload != -1) {
                try {
                    dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(1));
                    confResult.conf = parseConf(dom);
                    confResult.conseils = parseConseils(dom);
                    confResult.status = PronosXmlLoader.statusOk;
                    return confResult;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // After a failed retry, conf is replaced by an empty Defaults. Without a
                    // retry, it keeps whatever the first attempt left, possibly null.
                    confResult.conf = new Defaults();
                }
            }
            confResult.status = PronosXmlLoader.statusStale;
        }
        return confResult;
    }


    /**
     * Loads stream 2 into advice predictions. Timestamp handling follows fetchUserList, saving
     * only a known remote value, and the retry follows the other fetch methods. No status is
     * reported, so a double failure shows only as an empty map.
     */
    public ConseilsResult fetchConseils() {
        ConseilsResult conseilsResult = new ConseilsResult();
        // Vérification de l'existance d'une nouvelle version (flux 2 : conseils)
        int lastTimeStampBeforeDownload = AppPreferences.getInstance().getLastTimestamp(Integer.valueOf(2));
        int lastTimeStampAfterDownload = AnalyticsManager.getInstance().downloader.getRemoteTimestamp(2);
        if (lastTimeStampAfterDownload != -1) {
            if (lastTimeStampBeforeDownload == 0 || lastTimeStampAfterDownload != lastTimeStampBeforeDownload) {
                conseilsResult.dataRefreshed = true;
            } else {
                conseilsResult.dataRefreshed = false;
            }
            // on stocke le timestamp
            AppPreferences.getInstance().setLastTimestamp(2, Integer.valueOf(lastTimeStampAfterDownload));
        } else {
            conseilsResult.dataRefreshed = false;
        }
        AnalyticsManager.getInstance().downloader.setDataRefreshed(conseilsResult.dataRefreshed);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document dom = null;
        try {
            db = dbf.newDocumentBuilder();
            dom = db.parse(AnalyticsManager.getInstance().downloader.openStream(2));
        } catch (Exception e) {
        }
        try {
            conseilsResult.conseils = parseConseilList(dom);
        } catch (Exception e) {
            if (lastTimeStampAfterDownload != -1) {
                conseilsResult.dataRefreshed |= true;
                AnalyticsManager.getInstance().downloader.setDataRefreshed(true);
                try {
                    conseilsResult.conseils = parseConseilList(db.parse(AnalyticsManager.getInstance().downloader.openStream(2)));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return conseilsResult;
    }
}
