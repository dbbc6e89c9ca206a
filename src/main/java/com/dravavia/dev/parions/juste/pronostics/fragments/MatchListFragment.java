/*
 * Shows one of several scrolling lists (bookmaker matches, tips, rankings, a user's paris, chat
 * messages or recommended picks), chosen by the integer "mode" in the fragment arguments. Each
 * resume or pull-to-refresh starts LoadListEventsTask, which fetches data through
 * AnalyticsManager's loader in the background and turns it into a flat list of row objects with
 * one of the build methods. onPostExecute then hands the rows to MatchListAdapter, restores the
 * scroll position or scrolls to a requested match or pari, and clears the refresh indicators. The
 * views must exist before a task runs, because onCreateView sets up the recycler view, swipe
 * layout and progress bar that the task's callbacks touch. Shared request flags on
 * AnalyticsManager (refreshNeeded, selectedMatchId, pariIdToShow) are read and reset after each
 * load.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;
import com.dravavia.dev.parions.juste.pronostics.customlayout.StickyHeaderDecoration;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

import unnamed.AnalyticsManager;
import unnamed.ChatMessage;
import unnamed.ChatMessageItem;
import unnamed.HeaderTextItem;
import unnamed.EmptyMessageItem;
import unnamed.FooterItem;
import unnamed.HalfTimePronostic;
import unnamed.MarketMarkerItem;
import unnamed.MatchData;
import unnamed.MatchDetailItem;
import unnamed.MatchDisplay;
import unnamed.MatchListAdapter;
import unnamed.MatchTitleItem;
import unnamed.PariDetailItem;
import unnamed.PariHeaderItem;
import unnamed.PariUser;
import unnamed.RankUserItem;
import unnamed.Pronostic;
import unnamed.PronoAuthManager;
import unnamed.PronosXmlLoader;
import unnamed.MatchDetailPronoItem;
import unnamed.PronosticFormatter;
import unnamed.RecommendedItem;
import unnamed.RecommendedPronos;
import unnamed.ShareHelper;
import unnamed.UserInfo;

public class MatchListFragment extends Fragment {
    /**
     * Taken from getContext() in onCreateView; the build methods use it for the empty-list
     * messages, so they rely on the view having been created first.
     */
    Context context;
    /**
     * The adapter is held only through a SoftReference; the recycler view gets the adapter object
     * itself in setupRecyclerView, and onPostExecute reads it back through get().
     */
    SoftReference<MatchListAdapter> adapterRef;
    private Bundle arguments;
    /**
     * Row list given to the adapter when it is built; each load then passes its own results list
     * to adapter.setItems rather than filling this one.
     */
    List<Object> items = new ArrayList<>();
    /**
     * Defaults to 1 (the bookmaker match list) and keeps its current value whenever readArguments
     * finds no arguments.
     */
    private int mode = 1;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    View rootView;
    private RecyclerView recyclerView;
    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled, so it is true only while a
     * load task is pending.
     */
    public boolean loading = false;
    /**
     * Static list shared by every instance: each fragment adds its recycler view in
     * setupRecyclerView and removes it in onDestroyView.
     */
    private static List<RecyclerView> allRecyclerViews = new ArrayList<>();

    /**
     * Called from onCreateView and again on each visible resume, so a changed argument bundle
     * takes effect on the next load.
     */
    private void readArguments() {
        try {
            arguments = getArguments();
            mode = arguments.getInt("mode");
        }
        catch (NullPointerException ignore) {}
    }

    /**
     * Builds the rows for a list of paris: for each pari a header, a detail row with score, total
     * odds and best score, then one title row per prono with a single prono detail child; the
     * pseudo and phone values go straight into each header.
     */
    private List<Object> buildPariItems (String pseudo, String phone, SparseArray<PariUser> pariUsers) throws Exception {
        List<Object> listObject = new ArrayList<>();
        // A set, so a match used in several paris is requested only once in the batch fetch below.
        Set<Integer> matchsIds = new HashSet<Integer>();

        for (int i = 0; i < pariUsers.size(); i++) {
            matchsIds.addAll(pariUsers.valueAt(i).getMatchIds());
        }
        // One batch request for every match of every pari; buildPariMatch falls back to a
        // single-match fetch for any id missing from this result.
        PronosXmlLoader.BookmakerMatchResult bookmakerMatchs = AnalyticsManager.getInstance().pronosLoader.fetchBookmakerMatchesByIds(matchsIds);

        for (int i = 0; i < pariUsers.size(); i++) {
            PariUser pariUser = pariUsers.valueAt(i);

            listObject.add(new PariHeaderItem(String.format(getString(R.string.msg_numero_pari), pariUser.idPari), pariUsers.valueAt(i).pariPronosUser.size(), pseudo, phone));
            // Total odds are the product of all the pari's cotes, e.g. two pronos at 1.5 and 2.0
            // give 3.0; a single prono gives its own cote.
            Double totalCote = 1.0;
            for (int s = 0; s < pariUsers.valueAt(i).pariPronosUser.size(); s++) {
                totalCote *= pariUsers.valueAt(i).pariPronosUser.get(s).cote;
            }
            String meilleurScore;
            // A negative bestScore is shown as "-" instead of a number.
            if (pariUser.bestScore >= 0) {
                meilleurScore = ShareHelper.formatDecimal(pariUser.bestScore);
            } else {
                meilleurScore = "-";
            }

            listObject.add(new PariDetailItem(ShareHelper.formatDecimal(pariUser.score), ShareHelper.formatDecimal(totalCote), meilleurScore));
            // A pari with more than one prono counts as combined, which adds the combined-pari
            // note to each prono's message.
            boolean isPariCombine = pariUsers.valueAt(i).pariPronosUser.size() > 1;
            for (int s = 0; s < pariUsers.valueAt(i).pariPronosUser.size(); s++) {

                HalfTimePronostic pronostic = buildPariMatch(bookmakerMatchs.matches, pariUser.pariPronosUser.get(s), pariUser.idPari, isPariCombine);
                MatchDisplay display = new MatchDisplay(pronostic);
                // Each match gets a title row; the title shows the prono's own index and the
                // background from MatchDisplay, while the flag name becomes a full image URL
                // through flagUrl.
                MatchTitleItem matchTitleItem = new MatchTitleItem(pronostic.id, display.homeName.toString(), display.awayName.toString(), ShareHelper.formatTime(pronostic.getDate()), display.html, pronostic.getIndex(), display.textColor, display.backgroundRes, pronostic.getDate(), (pronostic.lines.size() > 0), true, flagUrl(pronostic.flags));
                listObject.add(matchTitleItem);
                matchTitleItem.children = new ArrayList<>();
                // The child is given a null title and a reliability of -1, unlike the tips list in
                // buildPronoItems, which passes the bold title and the real reliability.
                MatchDetailPronoItem pronosticChild = new MatchDetailPronoItem(pronostic.id, null, pronostic.message, pronostic.getWinnerName(), -1, PronosticFormatter.pronosticText(pronostic), PronosticFormatter.finalScoreText(pronostic), PronosticFormatter.scoreListHtml(pronostic), pronostic.odds, pronostic.getSummary(), PronosticFormatter.statusHtml(pronostic), pronostic.getStatus());
                matchTitleItem.children.add(pronosticChild);
            }
        }
        // Nothing was added only when pariUsers is empty, so the list then holds just the "no
        // pari" message row.
        if (listObject.size() == 0) {
            listObject.add(new EmptyMessageItem(this.context.getString(R.string.aucun_pari_a_afficher)));
        }

        return listObject;
    }
    /**
     * Maps each chat message to a row whose sender has the message's displayName as pseudo and its
     * pseudo as dataPath; an empty list becomes one message row.
     */
    private List<Object> buildChatItems (List<ChatMessage> messages) {
        List<Object> listObject = new ArrayList<>();
        for (ChatMessage message: messages) {
            UserInfo senderInfo = new UserInfo();
            senderInfo.pseudo = message.displayName;
            senderInfo.dataPath = message.pseudo;

            listObject.add(new ChatMessageItem(senderInfo, message.content));
        }

        if (listObject.size() == 0) {
            listObject.add(new EmptyMessageItem(this.context.getString(R.string.aucun_message_dans_chat)));
        }

        return listObject;
    }
    /**
     * Ranks come from list position, not from the user data: the third user in the list is shown
     * as rank 3, so the caller must sort first.
     */
    private List<Object> buildRankingItems (List<UserInfo> userInfosList, String msgEmptyList) {
        List<Object> listObject = new ArrayList<>();
        for (int i = 0; i < userInfosList.size(); i++) {
            UserInfo u = userInfosList.get(i);
            listObject.add(new RankUserItem(i + 1, u, 1));
        }
        if (listObject.size() == 0) {
            listObject.add(new EmptyMessageItem(msgEmptyList));
        }
        return listObject;
    }
    /**
     * Turns the day-grouped matches into a header row per day followed by one title row per match,
     * each with a single detail child; the map's own order sets the order of the days.
     */
    private List<Object> buildMatchItems (Map<Date, List<MatchData>> pronos) throws Exception {
        List<Object> listObject = new ArrayList<>();
        for (Map.Entry<Date, List<MatchData>> entry : pronos.entrySet()) {
            Date date = entry.getKey();
            List<MatchData> listPronoByDate = entry.getValue();
            // The header count is the full size of the day's list, even when the loop below stops
            // early.
            listObject.add(new HeaderTextItem(date, listPronoByDate.size()));

            for (MatchData match : listPronoByDate) {
                // Once AnalyticsManager reports a status to stop at, the rest of that day's
                // matches are skipped, and the next day starts again.
                if (AnalyticsManager.getInstance().shouldStopAt(match.getStatus())) {
                    break;
                }

                MatchDisplay m = new MatchDisplay(match);
                // Every match title uses the fixed green-bordered background, and its index is the
                // position of the "1/N/2" market.
                MatchTitleItem matchTitleItem = new MatchTitleItem(match.id, m.homeName.toString(), m.awayName.toString(), ShareHelper.formatTime(match.getDate()), m.html, match.indexOf("1/N/2"), m.textColor, R.drawable.bg_mini_white_border_green, match.getDate(), (match.lines.size() > 0), true, flagUrl(match.flags));

                matchTitleItem.children = new ArrayList<>();
                MatchDetailItem matchChild = new MatchDetailItem(match.id, match.getSummary(), PronosticFormatter.statusHtml(match), PronosticFormatter.scoreSummary(match), PronosticFormatter.scoreListHtml(match), match.getStatus(), match.odds, match.predictionId);
                matchTitleItem.children.add(matchChild);
                listObject.add(matchTitleItem);
            }
        }
        // Empty only when the map had no days; a day whose loop stopped at its first match still
        // adds its header.
        if (listObject.size() == 0) {
            listObject.add(new EmptyMessageItem(this.context.getString(R.string.aucun_match_a_afficher)));
        }
        return listObject;
    }

    /**
     * Builds the recommended-picks screen for one match: a title row with its detail child, then
     * for each recommended market a marker row and one row per choice that players made, each
     * listing those players as children.
     */
    private List<Object> buildRecommendedItems(RecommendedPronos recommendedPronos) {
        int idRecommendedProno = -1;
        // The match is fetched again by the recommendation's id, so the title and detail reflect
        // the loader's current copy of that match.
        MatchData match = AnalyticsManager.getInstance().pronosLoader.fetchMatch(recommendedPronos.id).match;

        List<Object> listObject = new ArrayList<>();
        MatchDisplay m = null;
        try {
            m = new MatchDisplay(match);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MatchTitleItem matchTitleItem = new MatchTitleItem(recommendedPronos.id, m.homeName.toString(), m.awayName.toString(), ShareHelper.formatTime(match.getDate()), m.html, match.indexOf("1/N/2"), m.textColor, R.drawable.bg_mini_white_border_green, match.getDate(), (match.lines.size() > 0), true, flagUrl(match.flags));

        listObject.add(matchTitleItem);
        matchTitleItem.children = new ArrayList<>();
        MatchDetailItem matchChild = new MatchDetailItem(match.id, match.getSummary(), PronosticFormatter.statusHtml(match), PronosticFormatter.scoreSummary(match), PronosticFormatter.scoreListHtml(match), match.getStatus(), match.odds, match.predictionId);
        matchTitleItem.children.add(matchChild);

        // Each key of indexes is a position in match.odds; its market type string names the
        // market, and its value groups the players by chosen outcome.
        for (int ii = 0; ii < recommendedPronos.indexes.size(); ii++) {
            String index = match.odds.get(recommendedPronos.indexes.keyAt(ii)).type;
            if (index.contains("1/N/2")) {
            } else if (index.contains("Handicap")) {
            }
            else if (index.contains("Mi-Temps")) {
            }
            SparseArray<List<RecommendedPronos.RecommendedEntry>> joueursParPari = recommendedPronos.indexes.valueAt(ii).getPlayersByChoice();

            for (int si = 0; si < joueursParPari.size(); si++) {
                try {
                    // idRecommendedProno starts at -1, so the first market gets a marker row
                    // unless its index is itself -1.
                    int newIndex = match.indexOf(index);
                    // a header is added only when the index differs from the previous one
                    if (newIndex != idRecommendedProno) {
                        listObject.add(new MarketMarkerItem(newIndex, index, 1));
                    }
                    idRecommendedProno = newIndex;
                    Double fiabilite;
                    String str1N2;
                    // Choice key 0 maps to "1", 1 to "N" and every other key to "2", each paired
                    // with that outcome's reliability value.
                    if (joueursParPari.keyAt(si) == 0) {
                        str1N2 = "1";
                        fiabilite = recommendedPronos.indexes.valueAt(ii).fiabilite1;
                    } else if (joueursParPari.keyAt(si) == 1) {
                        str1N2 = "N";
                        fiabilite = recommendedPronos.indexes.valueAt(ii).fiabiliteN;
                    } else {
                        str1N2 = "2";
                        fiabilite = recommendedPronos.indexes.valueAt(ii).fiabilite2;
                    }

                    // A fresh copy per choice keeps the index and choice set here from affecting
                    // the match shown in the title row.
                    HalfTimePronostic recommendedPronostic = ShareHelper.copyPronostic(match);

                    recommendedPronostic.setIndex(idRecommendedProno);
                    recommendedPronostic.setChoice(str1N2);
                    // Recommended picks use a fixed pari id of 1 and are never combined.
                    recommendedPronostic.pariId = 1;
                    recommendedPronostic.combine = false;
                    try {
                        // A failed evaluation is printed and the row is still built from the
                        // unevaluated copy.
                        recommendedPronostic.evaluate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    recommendedPronostic.message = String.format(getString(R.string.msg_paris_realises), index, joueursParPari.valueAt(si).size());

                    // A choice with no players builds its copy and message but adds no row.
                    if (joueursParPari.valueAt(si).size() > 0) {
                        RecommendedItem recommendedItem = new RecommendedItem(idRecommendedProno, str1N2, m.backgroundRes, joueursParPari.valueAt(si).size(), PronosticFormatter.pronosticTextWithPrefix(recommendedPronostic, null), fiabilite);
                        listObject.add(recommendedItem);

                        recommendedItem.children = new ArrayList<>();
                        for (RecommendedPronos.RecommendedEntry joueur : joueursParPari.valueAt(si)) {
                            UserInfo userInfo = joueur.userInfo;
                            // Unlike buildRankingItems, these rows use each user's stored rank
                            // rather than the list position.
                            recommendedItem.children.add(new RankUserItem(userInfo.rank, userInfo, 1, true));
                        }

                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return listObject;
    }

    /**
     * Groups matches by calendar day in a TreeMap, so days come out in ascending date order; null
     * entries are skipped.
     */
    private Map <Date, List<MatchData>> groupMatchesByDate(SparseArray<MatchData> allMatchs) {
        Map<Date, List<MatchData>> listMatchs = new TreeMap<>();
        for (int i = 0; i < allMatchs.size(); i++) {
            MatchData match = allMatchs.valueAt(i);
            if (match == null) {
                continue;
            }
            // Matches on the same day share one key once truncateToDay drops the time.
            Date theDate = ShareHelper.truncateToDay(match.getDate());
            List<MatchData> listMatchbyDate;
            if (listMatchs.containsKey(theDate) == false) {
                listMatchbyDate = new ArrayList<>();
            }
            else  {
                listMatchbyDate = listMatchs.get(theDate);
            }
            // in mode 7 only the matches in play are kept
            if (mode == 7 && match.isInPlay() == false) {
            }
            else {
                listMatchbyDate.add(match);
                listMatchs.put(theDate, listMatchbyDate);
            }
        }
        // Sort the matches of each day
        Map <Date, List<MatchData>> sortedMapByDate = new LinkedHashMap<>();
        for (Map.Entry<Date, List<MatchData>> entry : listMatchs.entrySet()) {
            List <MatchData> listPronoByDate = entry.getValue();
            // Sorting is done in place on the lists that the TreeMap holds, so the returned map
            // carries each day's matches in their natural order.
            Collections.sort(listPronoByDate);
            sortedMapByDate.put(entry.getKey(), entry.getValue());
        }
        return listMatchs;
    }
    /**
     * Builds the displayed prono for one prono of a pari: a copy of the match with the user's
     * index, choice and cote, evaluated, tagged with the pari id and combined flag, and given an
     * explanatory message.
     */
    private HalfTimePronostic buildPariMatch (SparseArray<MatchData> bookmakerMatchs, PariUser.PariPronoUser paripronoUser, int idPari, boolean isPariCombine) {
        MatchData match = bookmakerMatchs.get(paripronoUser.idMatch);
        // A match not found in the batch result is fetched on its own by id.
        if (match == null) {
            match = AnalyticsManager.getInstance().pronosLoader.fetchMatch(paripronoUser.idMatch).match;
        }
        HalfTimePronostic pronostic = ShareHelper.copyPronostic(match);
        pronostic.setIndex(paripronoUser.indexFdj);
        pronostic.setChoice(paripronoUser.prediction);
        pronostic.setCote(paripronoUser.cote);
        // If evaluation throws, the error is printed and the prono is returned as set up so far.
        try {
            pronostic.evaluate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pronostic.pariId = idPari;
        pronostic.combine = isPariCombine;

        // The message reads: the cote text, then the index label and the index number followed by
        // ")." and a "<br />" line break, with the combined-pari note after it only for combined
        // paris.
        StringBuilder msg_prono_realiseBuilder = new StringBuilder();
        msg_prono_realiseBuilder.append(getString(R.string.msg_pronostic_realise_avec_une_cote_de));
        msg_prono_realiseBuilder.append(" ");
        msg_prono_realiseBuilder.append(pronostic.getCoteText());
        msg_prono_realiseBuilder.append(" ");
        msg_prono_realiseBuilder.append(getString(R.string.msg_index_fdj));
        msg_prono_realiseBuilder.append(" ");
        msg_prono_realiseBuilder.append(paripronoUser.indexFdj).append(").");
        msg_prono_realiseBuilder.append("<br />");
        if (isPariCombine) {
            msg_prono_realiseBuilder.append(getString(R.string.msg_pari_combine));
        }
        pronostic.message = msg_prono_realiseBuilder.toString();
        return pronostic;
    }
    /**
     * Player rankings use the same row building as searches, with the "nobody in the ranking" text
     * as the empty message.
     */
    private List<Object> buildPlayerItems(List<UserInfo> userInfoList) {
        return buildRankingItems(userInfoList, getString(R.string.msg_personne_dans_classement));
    }
    /**
     * Same layout as buildMatchItems but for tips: a header per day, title rows with the per-tip
     * background and an expand flag of false, and a child carrying the bold title, message and
     * reliability.
     */
    private List<Object> buildPronoItems(Map<Date, List<Pronostic>> pronos) throws Exception {
        List<Object> listObject = new ArrayList<>();
        for (Map.Entry<Date, List<Pronostic>> entry : pronos.entrySet()) {
            Date date = entry.getKey();
            List<Pronostic> listPronoByDate = entry.getValue();
            listObject.add(new HeaderTextItem(date, listPronoByDate.size()));
            for (Pronostic pronostic : listPronoByDate) {
                // As for matches, the first tip whose status AnalyticsManager stops at ends that
                // day's list.
                if (AnalyticsManager.getInstance().shouldStopAt(pronostic.getStatus())) {
                    break;
                }
                MatchDisplay m = new MatchDisplay(pronostic);
                MatchTitleItem matchTitleItem = new MatchTitleItem(pronostic.id, m.homeName.toString(), m.awayName.toString(), ShareHelper.formatTime(pronostic.getDate()), m.html, pronostic.indexOf("1/N/2"), m.textColor, m.backgroundRes, pronostic.getDate(), (pronostic.lines.size() > 0), false, flagUrl(pronostic.flags));
                matchTitleItem.children = new ArrayList<>();
                MatchDetailPronoItem pronosticChild;
                pronosticChild = new MatchDetailPronoItem(pronostic.id, String.format("<b>%s</b>", pronostic.title), pronostic.message, pronostic.getWinnerName(), pronostic.getReliability(), PronosticFormatter.pronosticText(pronostic), PronosticFormatter.finalScoreText(pronostic), PronosticFormatter.scoreListHtml(pronostic), pronostic.odds, pronostic.getSummary(), PronosticFormatter.statusHtml(pronostic), pronostic.getStatus());
                matchTitleItem.children.add(pronosticChild);
                listObject.add(matchTitleItem);
            }
        }
        if (listObject.size() == 0) {
            listObject.add(new EmptyMessageItem(this.context.getString(R.string.aucun_pronostic_a_affiche)));
        }
        return listObject;
    }
    /**
     * Groups tips by calendar day in ascending order like groupMatchesByDate, but keeps every
     * non-null tip with no in-play filter.
     */
    private Map <Date, List<Pronostic>> groupPronosByDate(SparseArray<Pronostic> conseils) {
        Map <Date, List<Pronostic>> listPronos = new TreeMap<>();
        for (int i = 0; i < conseils.size(); i++) {
            Pronostic pronostic = conseils.valueAt(i);
            if (pronostic == null) {
                continue;
            }
            Date theDate = ShareHelper.truncateToDay(pronostic.getDate());
            List<Pronostic> listPronoByDate;
            if (listPronos.containsKey(theDate) == false) {
                listPronoByDate = new ArrayList<>();
            }
            else  {
                listPronoByDate = listPronos.get(theDate);
            }
            listPronoByDate.add(pronostic);
            listPronos.put(theDate, listPronoByDate);
        }
        // Sort the pronostics of each day
        Map <Date, List<Pronostic>> sortedMapByDate = new LinkedHashMap<>();
        for (Map.Entry<Date, List<Pronostic>> entry : listPronos.entrySet()) {
            List <Pronostic> listPronoByDate = entry.getValue();
            // Sorting in place reorders the lists held by the TreeMap, so the returned map is
            // sorted within each day.
            Collections.sort(listPronoByDate);
            sortedMapByDate.put(entry.getKey(), entry.getValue());
        }
        return listPronos;
    }

    /**
     * An empty flag name is returned as is; any other name becomes the flags base URL plus the
     * name plus ".png".
     */
    private String flagUrl(String url) {
        if (url.equals("") == false) {
            url = String.format("%s%s.png", "https://football-tips.example/flags/", url);
        }
        return url;
    }


    public static void setReserved (boolean value) {
    }
    /**
     * Needs rootView, context and mode to be set first: mode decides whether sticky headers are
     * added.
     */
    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerview_allmatchs);
        allRecyclerViews.add(recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When the user starts dragging, AnalyticsManager is set inactive unless it is
                // paused.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (AnalyticsManager.getInstance().isPaused() == false) {
                        AnalyticsManager.getInstance().setActive(false);
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);

            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

        });

        // The adapter starts with the items field; loads later replace its rows through setItems.
        adapterRef = new SoftReference<>(new MatchListAdapter(items));
        recyclerView.setAdapter(adapterRef.get());
        // Sticky headers are added only for the lists that begin with header rows: bookmaker
        // matches, tips and both pari lists.
        if (this.mode == 9 || this.mode == 1 || this.mode == 2 || mode == 105) {
            recyclerView.addItemDecoration(new StickyHeaderDecoration(adapterRef.get()));
        }
    }
    /**
     * Pull-to-refresh calls refresh(); the indicator starts spinning at once and is turned off
     * when the first load finishes or is cancelled.
     */
    private void setupSwipeRefresh() {
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_allmatchs);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        swipeRefresh.setRefreshing(true);
    }
    /**
     * Order matters: the layout is inflated before views are looked up, and arguments are read
     * before the recycler view is set up so mode is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // Inflated with a null parent, so the root view takes no layout parameters from the
        // container.
        rootView = inflater.inflate(R.layout.fragment_expandable_refreshable, null);
        progressBar = rootView.findViewById(R.id.progressBarLoadBookmakerMatch);
        progressBar.setVisibility(View.VISIBLE);
        readArguments();
        setupRecyclerView();
        setupSwipeRefresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters this fragment's recycler view from the shared static list.
        allRecyclerViews.remove(recyclerView);
    }

    /**
     * Starts a new load on every resume while the fragment is marked visible; hidden pages in a
     * pager load nothing until they become visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() == false) {
            return;
        }

        readArguments();
        try {
            // If the active screen is not showing, AnalyticsManager is set inactive; any exception
            // from this check is printed and the load still starts.
            if (AnalyticsManager.getInstance().getActiveScreen().isShowing() == false) {
                AnalyticsManager.getInstance().setActive(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LoadListEventsTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A page that becomes visible while already resumed reloads by calling onResume directly.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts a load through onResume.
        if (isVisibleToUser && isResumed() == true) {
            this.onResume();
        }
    }

    public SoftReference<MatchListAdapter> getAdapterRef() {
        return adapterRef;
    }

    /**
     * The task is started from a Runnable posted to a Handler on the calling thread's looper, so
     * it runs on a later pass of that loop rather than inside the swipe callback.
     */
    public void refresh() {
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                new LoadListEventsTask().execute();
            }
        });
    }

    /**
     * Loads and builds the rows for the current mode off the main thread; the Boolean result says
     * whether the fetched data is new, which decides whether the adapter's rows are replaced.
     */
    protected class LoadListEventsTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Starts as an empty list, so a mode with no branch, or mode 9 with no logged-in user,
         * ends with empty rows and a false result.
         */
        List<Object> results = new ArrayList<>();
        private int lastCount = 0;

        public LoadListEventsTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false for any exception, so a failed load leaves rows on screen unless the
            // adapter is empty or a refresh is needed.
            boolean result = false;
            String msg = "LoadListEventsTask load with MODE=" + mode;

            try {
                PronosXmlLoader.BookmakerMatchResult bookmakerMatchResult;
                PronosXmlLoader.MatchListResult userListResult;
                PronosXmlLoader.UserListResult pariListResult;
                PronosXmlLoader.ProfilResult profileResult;
                // Mode 7 uses the same matches as mode 1, but groupMatchesByDate keeps only
                // matches in play.
                if (mode == 1 || mode == 7) {
                    bookmakerMatchResult = AnalyticsManager.getInstance().pronosLoader.fetchBookmakerMatches();
                    SparseArray<MatchData> listMatchs = bookmakerMatchResult.matches;
                    results = buildMatchItems(groupMatchesByDate(listMatchs));

                    // Two footer rows are appended after the match rows, also after the
                    // empty-message row.
                    FooterItem footer1 = new FooterItem();
                    results.add(footer1);

                    FooterItem footer2 = new FooterItem();
                    results.add(footer2);

                    result = bookmakerMatchResult.dataRefreshed;
                    msg = "bookmakerMatchs2=>" + bookmakerMatchResult.toString();

                    msg = "liste=>" + bookmakerMatchResult.matches.toString();

                    msg = "refresh=>" + Boolean.valueOf(bookmakerMatchResult.dataRefreshed).toString();

                } else if (mode == 2) {
                    PronosXmlLoader.ConseilsResult conseilsFDJResult = AnalyticsManager.getInstance().pronosLoader.fetchConseils();
                    results = buildPronoItems(groupPronosByDate(conseilsFDJResult.conseils));

                    FooterItem footer1 = new FooterItem();
                    results.add(footer1);
                    FooterItem footer2 = new FooterItem();
                    results.add(footer2);

                    result = conseilsFDJResult.dataRefreshed;

                    msg = "listPronoObject=>" +results.toString();
                }
                else if (mode == 10) {
                    // Modes 10 and 11 differ only in the flag passed to fetchBankMatches; the
                    // result's dataRefreshed flag is passed through.
                    userListResult = AnalyticsManager.getInstance().pronosLoader.fetchBankMatches(false);
                    results = buildPlayerItems(userListResult.users);
                    result = userListResult.dataRefreshed;
                } else if (mode == 13) {
                    // Friends or followers of a user: the list is downloaded from a path built
                    // from the user's dataPath and the "modeFriendOrFollower" argument, then
                    // parsed into profiles.
                    String dataPath = arguments.getString("dataPath");
                    String query1 = String.format("%s%s%s/%s", "https://football-tips.example/pronostics-foot/", "cache/users/", dataPath, arguments.getString("modeFriendOrFollower"));
                    String content = AnalyticsManager.getInstance().downloader.download(query1);
                    userListResult = AnalyticsManager.getInstance().pronosLoader.fetchUsersProfiles(content, false);
                    UserInfo myBankEntity;
                    // The viewed user is added to their own list: the logged-in user's profile is
                    // fetched with false, anyone else's with true and marked as another user.
                    if (PronoAuthManager.getInstance().user != null && dataPath.equals(PronoAuthManager.getInstance().user.info.dataPath)) {
                        profileResult = AnalyticsManager.getInstance().pronosLoader.fetchProfil(dataPath, false);
                        myBankEntity = profileResult.profil.info;
                        myBankEntity.dataPath = PronoAuthManager.getInstance().user.info.dataPath;
                        userListResult.users.add(myBankEntity);
                    } else {
                        profileResult = AnalyticsManager.getInstance().pronosLoader.fetchProfil(dataPath, true);
                        myBankEntity = profileResult.profil.info;
                        myBankEntity.otherUser = true;
                        myBankEntity.dataPath = dataPath;
                        userListResult.users.add(myBankEntity);
                    }
                    // Sorted before building rows because buildRankingItems ranks by list
                    // position.
                    Collections.sort(userListResult.users);
                    results = buildPlayerItems(userListResult.users);
                    result = true;
                }
                else if (mode == 12) {
                    List<String> dataPaths = new ArrayList<>();

                    // Each element of the auth manager's jsonBuffer gives one "datapath" string;
                    // an element that cannot be read as an object is printed and skipped, and
                    // optString yields an empty string when the key is absent.
                    for (int i = 0; i < PronoAuthManager.getInstance().jsonBuffer.length(); i++) {
                        try {
                            dataPaths.add(PronoAuthManager.getInstance().jsonBuffer.getJSONObject(i).optString("datapath"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The paths are joined with commas, e.g. "a","b" give "a,b", and the profiles
                    // for that joined value are fetched in one call.
                    String pseudos = TextUtils.join(",", dataPaths);
                    userListResult = AnalyticsManager.getInstance().pronosLoader.fetchUsersProfiles(pseudos, false);
                    Collections.sort(userListResult.users);
                    results = buildRankingItems(userListResult.users, getString(R.string.msg_recherche_sans_resultat));
                    result = true;
                }
                else if (mode == 11) {
                    userListResult = AnalyticsManager.getInstance().pronosLoader.fetchBankMatches(true);
                    results = buildPlayerItems(userListResult.users);
                    result = userListResult.dataRefreshed;
                }
                else if (mode == 9) {
                    // Without a logged-in user this mode leaves results empty and result false.
                    if (PronoAuthManager.getInstance().user != null) {
                        pariListResult = AnalyticsManager.getInstance().pronosLoader.fetchUserList(PronoAuthManager.getInstance().user.info.dataPath);
                        results = buildPariItems(PronoAuthManager.getInstance().user.info.pseudo, PronoAuthManager.getInstance().user.info.avatarUrl, pariListResult.users);

                        msg = "listObject=>" + results.toString();
                        result = true;
                    }
                }
                else if (mode == 105) {
                    // Another player's paris: the pari list and the profile are fetched for the
                    // dataPath argument, and the profile supplies the header's pseudo and picture.
                    String pronostiqueurDataPath = getArguments().getString("dataPath");
                    pariListResult = AnalyticsManager.getInstance().pronosLoader.fetchUserList(pronostiqueurDataPath);

                    profileResult = AnalyticsManager.getInstance().pronosLoader.fetchProfil(pronostiqueurDataPath, true);

                    results = buildPariItems(profileResult.profil.info.pseudo, profileResult.profil.info.avatarUrl, pariListResult.users);
                    result = pariListResult.dataRefreshed;
                }
                else if (mode == 14) {
                    Bundle bundle = getArguments();
                    int targetSubTopicId = bundle.getInt("id_associated");
                    String msgTopic = bundle.getString("topic");
                    String prefix = null;
                    msg = "bundle => " + bundle;

                    // The topic decides which cache folder holds the lookup file for the match or
                    // user id.
                    if (msgTopic.equals(ChatDialogFragment.TOPIC_MATCH)) {
                        prefix = "cache/matchs/";
                    } else if (msgTopic.equals(ChatDialogFragment.TOPIC_USER)) {
                        prefix = "cache/users/";
                    }
                    String chatTopicIdURL = String.format("%s%s%d.associated", "https://football-tips.example/pronostics-foot/", prefix, targetSubTopicId);
                    msg = "browse to url : " + chatTopicIdURL;

                    String topicIdAndTotalMsg = AnalyticsManager.getInstance().downloader.download(chatTopicIdURL);
                    // The downloaded text holds the chat topic id then the message count,
                    // separated by a comma: "42,7" gives topic 42 and 7 messages; a missing second
                    // field or a non-number throws and ends the load with false.
                    String[] chatTopicIdAndTotal = topicIdAndTotalMsg.split(",");
                    int chatTopicId = Integer.valueOf(chatTopicIdAndTotal[0]);

                    msg = "id_chat_topic =" + chatTopicId + ", nb_result:" + Integer.valueOf(chatTopicIdAndTotal[1]) + " messages.";

                    List<ChatMessage> messages = AnalyticsManager.getInstance().pronosLoader.fetchMessages(chatTopicId, "cache/chat/");

                    results = buildChatItems(messages);

                    result = true;
                }
                else if (mode == 104) {
                    // Recommended picks for the match id in the arguments; the result is always
                    // reported as new data.
                    int matchId = getArguments().getInt("id_match");
                    RecommendedPronos recommendedPronos = AnalyticsManager.getInstance().pronosLoader.fetchRecommendedPronos(matchId);
                    msg = "recommendedPronos=>" + recommendedPronos;

                    results = buildRecommendedItems(recommendedPronos);
                    result = true;
                }
            }
            catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // When results is null, the main activity's error view is shown instead of updating
            // the list.
            if (results == null) {
                try {
                    ((MainActivity)getActivity()).setErrorVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                MatchListAdapter adapter = adapterRef.get();

                // Rows are replaced when the data is new, the list is still empty, or
                // AnalyticsManager asks for a refresh; otherwise the rows already shown stay.
                if (success || adapter.getItemCount() == 0 || AnalyticsManager.getInstance().refreshNeeded) {
                    adapter.setItems(results, mode);
                    // Restore position here
                    lastCount = adapter.getFirstVisiblePosition();
                    adapter.expandAll();
                    AnalyticsManager.getInstance().refreshNeeded = false;
                    // A first visible position of 1 or more is scrolled back to; at the top, the
                    // match list in mode 1 scrolls to today's date instead.
                    if (lastCount >= 1) {
                        adapter.moveToPosition(lastCount);
                    } else {
                        if (mode == 1) {
                            adapter.scrollToToday();
                        }
                    }
                }
                // scroll to a match or a pari requested elsewhere, then clear the request
                if (AnalyticsManager.getInstance().selectedMatchId > 0) {
                    adapter.scrollToMatch(AnalyticsManager.getInstance().selectedMatchId);
                    AnalyticsManager.getInstance().selectedMatchId = 0;
                }
                if (AnalyticsManager.getInstance().pariIdToShow > 0) {
                    adapter.scrollToPari(AnalyticsManager.getInstance().pariIdToShow);
                    AnalyticsManager.getInstance().pariIdToShow = 0;
                }
                // The rating prompt check runs after each load with results; a failure, such as
                // mainActivity being unset, is printed and ignored.
                try {
                    AnalyticsManager.getInstance().mainActivity.checkRatingPrompt(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs for every outcome, so the indicators always stop and loading drops back to
            // false.
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);

            loading = false;
        }
        /**
         * Turns the pull-to-refresh indicator back on; failures are printed and ignored.
         */
        @Override
        protected void onProgressUpdate(String... callback) {
            try {
                swipeRefresh.setRefreshing(true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Views are null-checked here because a cancelled task may finish after or before the
         * views exist.
         */
        @Override
        public void onCancelled() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            loading = false;
        }

        /**
         * Runs on the main thread before the background work, so the indicator spins and loading
         * is true for the whole load.
         */
        @Override
        protected void onPreExecute() {
            swipeRefresh.setRefreshing(true);
            loading = true;
        }
    }
}
