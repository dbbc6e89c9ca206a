/*
 * Drives one RecyclerView over a mixed List<Object>: getItemViewType maps each row class to a view
 * type, onCreateViewHolder inflates its layout and onBindViewHolder fills it, often through a
 * listener whose constructor does the binding. Match and recommended rows expand and collapse by
 * moving detail rows between the list and the owner's children list, so null children means
 * expanded. In edit mode a detail row is replaced by a row where CreatePronoSelector adds or
 * removes the pick in the shared PronoBasket. Header rows also feed the sticky header decoration.
 * recyclerView and context exist only after the adapter is attached.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.filippudak.ProgressPieView.ProgressPieView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravavia.dev.parions.juste.pronostics.R;
import com.dravavia.dev.parions.juste.pronostics.customlayout.CornerRoundTransformation;
import com.dravavia.dev.parions.juste.pronostics.customlayout.StickyHeaderDecoration;
import com.dravavia.dev.parions.juste.pronostics.fragments.ChatDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderDecoration.StickyHeaderAdapter, View.OnClickListener
    {
        /**
         * Rows in display order. Expand, collapse and edit mode insert and remove entries here in
         * place, so positions shift while the adapter runs, and listeners look positions up again
         * with indexOf or getAdapterPosition.
         */
        private List<Object> items;
        /**
         * Taken from the RecyclerView in onAttachedToRecyclerView and null until then, so binding
         * and the scroll helpers need the adapter attached first.
         */
        private Context context;
        /**
         * Attached view, used to find the view holders of neighbouring rows and to post work that
         * must wait for layout.
         */
        private RecyclerView recyclerView;
        /**
         * Detail item of each match being edited, keyed by match id. A detail row's edit button
         * fills it, and applyRowAction reads it back to build the edit row and to restore the
         * detail afterwards.
         */
        private SparseArray<MatchDetailItem> selectedPronos = new SparseArray<>();
        /**
         * Mode passed to setItems, -1 until then. Mode 7 makes match rows expand into edit rows
         * and skips the interstitial refresh.
         */
        private int viewMode=-1;

        /**
         * Constructeur
         * @param items listes des objets
         */
        public MatchListAdapter(List<Object> items) {
            this.items = items;
        }

        /**
         * Holds the views of a ranking row, filled from a RankUserItem in onBindViewHolder.
         */
        private static class RankUserViewHolder extends RecyclerView.ViewHolder {
            TextView rank, pseudo, pendingCount, bankroll;
            ImageView photo;

            LinearLayout layout, bankrollLayout;
            public ProgressPieView reliabilityProgress;

            View followButton;

            public RankUserViewHolder(View itemView) {
                super(itemView);
                rank=itemView.findViewById(R.id.item_rank);
                layout=itemView.findViewById(R.id.item_row_rank_user_layout);
                bankrollLayout=itemView.findViewById(R.id.item_layout_bankroll);
                bankroll=itemView.findViewById(R.id.item_bankroll);
                pendingCount=itemView.findViewById(R.id.item_nb_attente2);
                pseudo=itemView.findViewById(R.id.item_pseudo);
                photo=itemView.findViewById(R.id.item_photo);
                followButton=itemView.findViewById(R.id.item_follow_button);
                reliabilityProgress=itemView.findViewById(R.id.item_fiabilite_progressbar);
            }
        }

        /**
         * Does nothing; row clicks are handled by the inner listener classes built during binding.
         */
        @Override
        public void onClick(View v){

        }

        /**
         * Holds a recommended-prono row. item records which RecommendedItem it shows, so the click
         * listener can find the row's current position.
         */
        private static class RecommendedPronoViewHolder extends RecyclerView.ViewHolder {
            TextView pronostic;
            ProgressPieView reliabilityProgress;
            View pronoLayout, layout;

            RecommendedItem item;

            public RecommendedPronoViewHolder(View itemView) {
                super(itemView);
                layout=itemView.findViewById(R.id.item_row_recommended_layout);
                pronoLayout=itemView.findViewById(R.id.item_row_recommended_prono_layout);
                pronostic=itemView.findViewById(R.id.item_recommended_detail_pronostic);
                reliabilityProgress= itemView.findViewById(R.id.item_recommended_detail_pronostic_fiabilite_progressbar);
            }
        }

        /**
         * Holds a market marker row showing its index and description.
         */
        private static class RecommendedMarkerViewHolder extends RecyclerView.ViewHolder {
            TextView fdjIndex, description;

            View layout;

            public RecommendedMarkerViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.item_row_recommended_market_layout);
                fdjIndex=itemView.findViewById(R.id.item_row_market_header_indexFDJ);
                description=itemView.findViewById(R.id.item_row_market_header_descriptif);
            }
        }

        /**
         * Holds a bet summary row: stake, gain and total odds.
         */
        private static class PariDetailViewHolder extends RecyclerView.ViewHolder {
            TextView stake, gain, totalOdds;

            public PariDetailViewHolder(View itemView) {
                super(itemView);
                stake=itemView.findViewById(R.id.item_pari_mise);
                gain=itemView.findViewById(R.id.item_pari_gain);
                totalOdds=itemView.findViewById(R.id.item_pari_cote_total);
            }
        }

        /**
         * Holds a match title row. item is set on each bind, so a click can find the row's current
         * position with items.indexOf.
         */
        private static class MatchRowViewHolder extends RecyclerView.ViewHolder {
            TextView teamA, teamB, hour, pronoOrScore, fdjIndex;
            LinearLayout teams;
            RelativeLayout rowLayout;
            View tvIcon;

            ImageView flag;

            MatchTitleItem item;

            public MatchRowViewHolder(View itemView) {
                super(itemView);
                teamA=itemView.findViewById(R.id.match_row_joueurs_equipeA);
                teamB=itemView.findViewById(R.id.match_row_joueurs_equipeB);
                hour=itemView.findViewById(R.id.match_row_joueurs_heure);
                pronoOrScore=itemView.findViewById(R.id.match_row_prono_ou_score);
                teams = itemView.findViewById(R.id.match_row_equipes);
                rowLayout=itemView.findViewById(R.id.match_row_layout);
                fdjIndex=itemView.findViewById(R.id.match_row_indexFdj);
                tvIcon = itemView.findViewById(R.id.match_row_ic_tv);
                flag=itemView.findViewById(R.id.match_row_flag);
            }
        }

        /**
         * Used for header rows, the empty-message row and the sticky header copy; shareButton is
         * shown only for bet headers.
         */
        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout header;
            TextView title;
            public View shareButton;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                header = itemView.findViewById(R.id.match_row_titre_header);
                title = itemView.findViewById(R.id.match_row_titre_header_textview);
                shareButton=itemView.findViewById(R.id.match_row_titre_header_ic_share);
            }
        }

        /**
         * Holds the edit row. CreatePronoSelector inflates the odds choices into complexOdds for
         * advanced users, or into simpleOdds for simple or logged-out users.
         */
        private static class CreatePronoViewHolder extends RecyclerView.ViewHolder {
            TextView competition;
            ImageView editButton;
            TableLayout complexOdds;
            LinearLayout simpleOdds;

            public CreatePronoViewHolder(View itemView) {
                super(itemView);
                competition=itemView.findViewById(R.id.match_detail_create_prono_competition);
                editButton=itemView.findViewById(R.id.match_detail_create_prono_ic_editer);
                complexOdds=itemView.findViewById(R.id.match_detail_create_prono_select_cotes_complex_mode);
                simpleOdds=itemView.findViewById(R.id.match_detail_create_prono_select_cotes_simple_mode);
            }
        }

        /**
         * Plain holder, not a RecyclerView holder. One is made per odds line inflated into the
         * complex table, and its three odds views carry the line's index as tag.
         */
        private static class ComplexCoteViewHolder {
            TextView odd1, oddN, odd2, betTitle;
            TextView fdjIndex;

            ComplexCoteViewHolder(View view){
                odd1=view.findViewById(R.id.create_pronos_select_cote1);
                oddN=view.findViewById(R.id.create_pronos_select_coteN);
                odd2=view.findViewById(R.id.create_pronos_select_cote2);
                betTitle=view.findViewById(R.id.create_pronos_select_cote_titre_pari);
                fdjIndex=view.findViewById(R.id.create_pronos_select_cote_pariIndexFdj);
            }
        }

        /**
         * Holds the single 1/N/2 block of the simple mode. It extends RecyclerView.ViewHolder, but
         * only CreatePronoSelector builds it, by hand, never the adapter.
         */
        private static class SimpleCoteViewHolder extends RecyclerView.ViewHolder {
            TextView team1Title, drawTitle, team2Title, odd1, oddN, odd2;
            View row1, rowN, row2, container;

            SimpleCoteViewHolder(View itemView) {
                super(itemView);
                container=itemView.findViewById(R.id.create_pronos_select_simple_cote);
                team1Title=itemView.findViewById(R.id.create_pronos_select_cote_titre_equipe_1);
                drawTitle=itemView.findViewById(R.id.create_pronos_select_cote_titre_equipe_N);
                team2Title=itemView.findViewById(R.id.create_pronos_select_cote_titre_equipe_2);
                odd1=itemView.findViewById(R.id.create_pronos_select_cote_1);
                oddN=itemView.findViewById(R.id.create_pronos_select_cote_N);
                odd2=itemView.findViewById(R.id.create_pronos_select_cote_2);
                row1=itemView.findViewById(R.id.create_pronos_select_cote_row_1);
                rowN=itemView.findViewById(R.id.create_pronos_select_cote_row_N);
                row2=itemView.findViewById(R.id.create_pronos_select_cote_row_2);
            }
        }

    /**
     * Gestionnaire des selections de cotes
     *
     */
    private class CreatePronoSelector implements View.OnClickListener {
        /**
         * Edit row holder whose containers receive the odds views. Through its adapter position it
         * also gives the match row just above.
         */
        CreatePronoViewHolder titleHolder;
        /**
         * Simple-mode block; stays null in complex mode or when no 1/N/2 odds exist.
         */
        SimpleCoteViewHolder holder;
        /**
         * One holder per odds line in complex mode, in sorted order, so a click can reset the
         * style of every odds cell.
         */
        List<ComplexCoteViewHolder> cotViews=new ArrayList<>();
        /**
         * Pick being edited. It is restored from PronoBasket when the match already has one,
         * otherwise the constructor fills it from the match and its detail.
         */
        HalfTimePronostic selection = new HalfTimePronostic();
        /**
         * Odds index and pick index of the pick this selector last left in the basket, or -1 when
         * none. applyChoice treats a click that matches both values as a cancellation.
         */
        int lastSelectedType=-1;
        int lastSelectedValue=-1;

        /**
         * Runs on every bind of an edit row, so each bind makes a new selector. The views it
         * builds keep it alive as their click listener.
         */
        public CreatePronoSelector(MatchTitleItem matchTitleItem, CreatePronoViewHolder matchCreatePronosViewHolder, MatchDetailRow detailRow) {
            titleHolder=matchCreatePronosViewHolder;

            // Reusing the basket's pick lets the odds views open already marked with the current
            // choice.
            if(PronoBasket.getInstance().hasProno(matchTitleItem.matchId.intValue()))
                selection = PronoBasket.getInstance().getProno(matchTitleItem.matchId.intValue());
            else {
                this.selection.id = matchTitleItem.matchId;
                this.selection.odds = detailRow.detail.odds;
                this.selection.team1 = matchTitleItem.teamA.toString();
                this.selection.team2 = matchTitleItem.teamB.toString();
                this.selection.date = matchTitleItem.date;
                this.selection.competition = detailRow.detail.competition;
            }

            // Hors connexion, le mode simple est affiché
            if(PronoAuthManager.getInstance().isLoggedIn()) {
                // A logged-in advanced user gets every odds line. A simple user falls through to
                // the 1/N/2 block, and any other user type returns with nothing built.
                if (PronoAuthManager.getInstance().user.type==UserType.ADVANCED) {
                    buildComplexOptions(detailRow);
                    return;
                }
                if (PronoAuthManager.getInstance().user.type!=UserType.SIMPLE)
                    return;
            }
            buildSimpleOptions(detailRow);
        }

        @Override
        public void onClick (View view){
            // Without a login, a click only opens the login screen and nothing is selected. With a
            // login, the user type chooses which handler reads the clicked view.
            if(PronoAuthManager.getInstance().isLoggedIn())
                if(PronoAuthManager.getInstance().user.type==UserType.ADVANCED)
                    onComplexClick(view);
                else
                    onSimpleClick(view);
            else
                AnalyticsManager.getInstance().getActivity().openLogin();
        }

        /**
         * Resets the style of every odds cell, reads the odds index from the clicked cell's tag
         * and the pick from its id, and builds the text describing the pick before applyChoice
         * stores or cancels it.
         */
        private void onComplexClick(View view){
            StringBuilder description = new StringBuilder();

            for (ComplexCoteViewHolder coteHolder : cotViews)
            {
                markUnselected(coteHolder.odd1);
                markUnselected(coteHolder.oddN);
                markUnselected(coteHolder.odd2);

                // Each index and title is set back as a plain string; the bet title goes through
                // Html.fromHtml first, which keeps only its visible text.
                coteHolder.fdjIndex.setText(coteHolder.fdjIndex.getText().toString());
                coteHolder.betTitle.setText(Html.fromHtml(coteHolder.betTitle.getText().toString()).toString());
            }

            selection.setOddsIndex(Integer.valueOf(view.getTag().toString()));

            // Column gives the pick: the first cell is a team 1 win, the middle one a draw, the
            // last a team 2 win.
            switch (view.getId()) {
                case R.id.create_pronos_select_cote1:
                    selection.setPick("1");
                    description.append(this.selection.team1);
                    description.append(context.getString(R.string.msg_gagnant));
                    break;
                case R.id.create_pronos_select_cote2:
                    selection.setPick("2");
                    description.append(this.selection.team2);
                    description.append(context.getString(R.string.msg_gagnant));
                    break;
                case R.id.create_pronos_select_coteN:
                    selection.setPick("N");
                    description.append(context.getString(R.string.msg_match_nul));
                    break;
            }

            // Handicap text is added only when the selected odds exist and carry a handicap. An
            // exception from getSelectedOdds is printed, and the description keeps what it already
            // has.
            try {
                if (selection.getSelectedOdds()!=null)
                    if (selection.handicap!=null) {
                        description.append(context.getString(R.string.msg_avec_handicap));
                        description.append(selection.handicap);
                        description.append("] ");
                    }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            // applyChoice must run before lastSelectedType and lastSelectedValue are updated,
            // because it compares the new pick with the previous one to spot a repeated click.
            // A cancelled pick leaves nothing stored, and resets them.
            applyChoice(view, description.toString());

            selection.description=description.toString();

            // Only a pick still in the basket is remembered. After a cancel or a refused add, both
            // values return to -1, so the next click on any cell counts as a new pick.
            lastSelectedType=PronoBasket.getInstance().hasProno(selection.id) ? selection.getOddsIndex() : -1;
            lastSelectedValue=PronoBasket.getInstance().hasProno(selection.id) ? selection.getPickIndex() : -1;
        }

        /**
         * Compares the new pick with the last stored one. Equal means a second click, which
         * removes the match from the basket; otherwise the pick is added. The match row above
         * turns rose while the match has a pick and white otherwise.
         */
        private void applyChoice(View view, String textMessageContent) {
            // Match row sits one position above the edit row. When it is not laid out, the lookup
            // returns null, and the NullPointerException caught below skips only its background
            // change.
            MatchRowViewHolder rowHolder = (MatchRowViewHolder) recyclerView.findViewHolderForAdapterPosition(titleHolder.getAdapterPosition() -1);

            // Un second clic sur la même cote annule le pronostic
            if ((selection.getPickIndex() == lastSelectedValue) && (selection.getOddsIndex() == lastSelectedType))
            {
                // Advanced mode styles odds cells and simple mode styles team titles, so each mode
                // restores its own neutral style.
                if (PronoAuthManager.getInstance().user.type== UserType.ADVANCED)
                    markUnselected(view);
                else
                    markTitle(view);

                PronoBasket.getInstance().removeProno(this.selection.id);

                try {
                    rowHolder.rowLayout.setBackgroundResource(R.drawable.bg_round_border_innerwhite_outergreen);
                }
                catch (NullPointerException ex){
                    ex.printStackTrace();
                }
            } else {

                if (PronoAuthManager.getInstance().user.type == UserType.ADVANCED)
                    markSelected(view);
                else
                    markHighlighted(view);

                AnalyticsManager.getInstance().getActivity().showValidation();

                // When the basket refuses the pick, the view goes back to its neutral style and
                // the row background stays as it was.
                if (!PronoBasket.getInstance().addProno(selection)){
                    if (PronoAuthManager.getInstance().user.type == UserType.ADVANCED)
                        markUnselected(view);
                    else
                        markTitle(view);
                }
                else
                    try {
                        rowHolder.rowLayout.setBackgroundResource(R.drawable.bg_round_border_innerrose_outergreen);
                    }
                    catch (NullPointerException ex){
                        ex.printStackTrace();
                    }
            }
        }

        /**
         * Rebuilds the complex table from the detail's odds: a title row first, then one line per
         * odds entry in the order given by Collections.sort on Odds.
         */
        private void buildComplexOptions(MatchDetailRow detailRow) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_row_create_prono_select_titre, null);
            // Both containers are emptied, since a recycled edit row may still hold the views of
            // an earlier bind.
            titleHolder.simpleOdds.removeAllViewsInLayout();
            titleHolder.complexOdds.removeAllViewsInLayout();

            titleHolder.complexOdds.addView(v);

            // SparseArray values are copied into a list so they can be sorted.
            List<Odds> cots=new ArrayList<>();
            for(int i=0;i<detailRow.detail.odds.size();i++)
                cots.add(detailRow.detail.odds.valueAt(i));

            Collections.sort(cots);

            for (int j = 0; j<cots.size(); j++) {
                Odds cote = cots.get(j);

                View complexCoteItemView= LayoutInflater.from(context).inflate(R.layout.item_row_create_prono_select_complex_cote, null);
                titleHolder.complexOdds.addView(complexCoteItemView);

                ComplexCoteViewHolder coteHolder = new ComplexCoteViewHolder(complexCoteItemView);

                cotViews.add(coteHolder);

                coteHolder.betTitle.setText(cote.type);
                coteHolder.fdjIndex.setText(cote.index.toString());

                coteHolder.odd1.setTag(cote.index);
                coteHolder.oddN.setTag(cote.index);
                coteHolder.odd2.setTag(cote.index);

                if(selection.getOddsIndex()==cote.index.intValue()){
                    if (selection.getPickIndex()==0)
                        markSelected(coteHolder.odd1);
                    else if (selection.getPickIndex()==1)
                        markSelected(coteHolder.oddN);
                    else if (selection.getPickIndex()==2)
                        markSelected(coteHolder.odd2);
                }

                coteHolder.odd1.setText(cote.getOdd(0));
                coteHolder.oddN.setText(cote.getOdd(1));
                coteHolder.odd2.setText(cote.getOdd(2));

                // Every cell shares this selector as its listener; the view id and tag tell
                // onComplexClick which cell was hit.
                coteHolder.odd1.setOnClickListener(this);
                coteHolder.oddN.setOnClickListener(this);
                coteHolder.odd2.setOnClickListener(this);
            }
        }

        /**
         * Resets the three team titles, splits the clicked title's tag into pick and odds index,
         * sets the pick and its description, and highlights the chosen title before applyChoice
         * decides whether the pick is stored or cancelled.
         */
        private void onSimpleClick(View view){
            markTitle(holder.team1Title);
            markTitle(holder.drawTitle);
            markTitle(holder.team2Title);

            String tag = view.getTag().toString();

            // For example, tag "N;7" gives data[0] "N" and data[1] "7": odds index 7 with a draw
            // pick.
            String[] data = tag.split(";");
            int odds = Integer.valueOf(data[1]);
            selection.setOddsIndex(odds);

            switch (data[0])
            {
                case "1" : {
                    selection.setPick("1");
                    selection.description=String.format(context.getString(R.string.msg_equipe_gagnante), selection.team1);

                    markHighlighted(holder.team1Title);
                    break;
                }
                case "2" : {
                    selection.setPick("2");
                    selection.description=String.format(context.getString(R.string.msg_equipe_gagnante), selection.team2);

                    markHighlighted(holder.team2Title);
                    break;
                }
                case "N" : {
                    selection.setPick("N");
                    selection.description=String.format(context.getString(R.string.msg_match_nul));

                    markHighlighted(holder.drawTitle);
                    break;
                }
            }

            // Simple mode passes no message text; the description set above is the one kept in
            // selection.
            applyChoice(view, null);

            lastSelectedType=PronoBasket.getInstance().hasProno(selection.id) ? selection.getOddsIndex() : -1;
            lastSelectedValue=PronoBasket.getInstance().hasProno(selection.id) ? selection.getPickIndex() : -1;
        }

        /**
         * Shows only the 1/N/2 odds. When several entries have that type, the last one found wins.
         * When none exists, the method returns with both containers empty and holder unset.
         */
        private void buildSimpleOptions(MatchDetailRow detailRow) {
            clearOddsContainers();

            Odds odds1N2 = null;

            for (int i=0;i<detailRow.detail.odds.size();i++)
                if (detailRow.detail.odds.valueAt(i).type.equals("1/N/2"))
                    odds1N2=detailRow.detail.odds.valueAt(i);

            if(odds1N2==null)
                return;

            View simpleCoteItemView= LayoutInflater.from(context).inflate(R.layout.item_row_create_prono_select_simple_cote, null);

            holder=new SimpleCoteViewHolder(simpleCoteItemView);

            // Tags join pick and odds index, for example "1;7", in the format onSimpleClick
            // splits. Only the three titles get the click listener.
            holder.row1.setTag("1;"+odds1N2.index);
            holder.rowN.setTag("N;"+odds1N2.index);
            holder.row2.setTag("2;"+odds1N2.index);

            holder.team1Title.setTag("1;"+odds1N2.index);
            holder.drawTitle.setTag("N;"+odds1N2.index);
            holder.team2Title.setTag("2;"+odds1N2.index);

            titleHolder.simpleOdds.addView(holder.container);

            // Same index mapping as the complex mode: 0, 1 and 2 highlight team 1, draw and team
            // 2.
            if(selection.getOddsIndex()==odds1N2.index.intValue()){
                if (selection.getPickIndex()==0)
                    markHighlighted(holder.team1Title);
                else if (selection.getPickIndex()==1)
                    markHighlighted(holder.drawTitle);
                else if (selection.getPickIndex()==2)
                    markHighlighted(holder.team2Title);
            }

            holder.team1Title.setText(String.format(context.getString(R.string.msg_equipe_gagnante), selection.team1));
            holder.drawTitle.setText(context.getString(R.string.msg_match_nul));
            holder.team2Title.setText(String.format(context.getString(R.string.msg_equipe_gagnante), selection.team2));

            holder.odd1.setText(odds1N2.getOdd(0));
            holder.oddN.setText(odds1N2.getOdd(1));
            holder.odd2.setText(odds1N2.getOdd(2));

            holder.team1Title.setOnClickListener(this);
            holder.drawTitle.setOnClickListener(this);
            holder.team2Title.setOnClickListener(this);
        }

        private void clearOddsContainers() {

            titleHolder.simpleOdds.removeAllViewsInLayout();
            titleHolder.complexOdds.removeAllViewsInLayout();

        }

        /**
         * Chosen style of a complex-mode odds cell: white text on blue.
         */
        private void markSelected(View view) {
            view.setBackgroundResource(R.drawable.bg_round_border_blue_nice);
            if (view instanceof TextView)
                ((TextView)view).setTextColor(Color.WHITE);
        }

        /**
         * Chosen style of a simple-mode team title: white text on a small blue background.
         */
        private void markHighlighted(View view){
            view.setBackgroundResource(R.drawable.bg_mini_blue);
            if (view instanceof TextView)
                ((TextView)view).setTextColor(Color.WHITE);
        }

        /**
         * Neutral style of a complex-mode odds cell, with black text.
         */
        private void markUnselected(View view) {
            view.setBackgroundResource(R.drawable.bg_rectangle_row_cotes_unselect);
            if (view instanceof TextView)
                ((TextView)view).setTextColor(Color.BLACK);
        }

        /**
         * Neutral style of a simple-mode team title, with black text.
         */
        private void markTitle(View view){
            view.setBackgroundResource(R.drawable.bg_rectangle_row_cotes_title);
            if (view instanceof TextView)
                ((TextView)view).setTextColor(Color.BLACK);
        }
    }

        /**
         * Gestionnaire des clicks match
         * Montre/cache les details du match lorsqu'on clique sur un match
         */
        private class MatchRowClickListener implements View.OnClickListener {
            /**
             * Match this row shows; its children field tells whether the group is collapsed.
             */
            MatchTitleItem item;
            MatchRowViewHolder holder;

            /**
             * Constructeur
             * @param item Element match
             * @param holder viewholder de la ligne
             */
            public MatchRowClickListener(MatchTitleItem item, MatchRowViewHolder holder){
                // Constructor does the full bind of the match row and registers itself on the team
                // block, so building it is all onBindViewHolder needs to do.
                this.item=item;
                this.holder = holder;

                // Rose background marks a match with a pick in the basket, white one without;
                // applyChoice switches between the same two backgrounds.
                if(PronoBasket.getInstance().hasProno(item.matchId.intValue()))
                    holder.rowLayout.setBackgroundResource(R.drawable.bg_round_border_innerrose_outergreen);
                else
                    holder.rowLayout.setBackgroundResource(R.drawable.bg_round_border_innerwhite_outergreen);

                holder.item = item;

                holder.teamA.setText(item.teamA);
                holder.teamB.setText(item.teamB);
                holder.hour.setText(item.htmlTime);
                holder.pronoOrScore.setText(item.pronoOrScore);

                // Bookmaker matches use the larger text size for the status label.
                if (item.isBookmaker)
                    holder.pronoOrScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.miniplus_text_size));
                else
                    holder.pronoOrScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.mini_text_size));

                // Index is hidden when it is zero or negative.
                if(item.indexFdj>0){
                    holder.fdjIndex.setVisibility(View.VISIBLE);
                    holder.fdjIndex.setText(item.indexFdjHtml);
                }
                else
                    holder.fdjIndex.setVisibility(View.GONE);

                holder.pronoOrScore.setTextColor(item.statusColor);

                // statusBackground -1 means no status label, so the view is hidden.
                if(item.statusBackground!=-1) {
                    holder.pronoOrScore.setBackgroundResource(item.statusBackground);
                    holder.pronoOrScore.setVisibility(View.VISIBLE);
                }
                else
                    holder.pronoOrScore.setVisibility(View.GONE);

                // An empty flag URL hides the flag. Otherwise Glide loads it center-cropped with
                // the rounded-corner transformation, and a load error is only printed.
                if (item.flagUrl.equals(""))
                    holder.flag.setVisibility(View.GONE);
                else {
                    holder.flag.setVisibility(View.VISIBLE);

                    try {
                        Glide.with(context)
                                .load(item.flagUrl)
                                .apply(new RequestOptions().transforms(new CenterCrop(), new CornerRoundTransformation(10, 0, CornerRoundTransformation.CornerType.ALL)))
                                .into(holder.flag);
                    }
                    catch (Exception ex){ex.printStackTrace();}
                }

                if(item.isTvDiffusion)
                    holder.tvIcon.setVisibility(View.VISIBLE);
                else
                    holder.tvIcon.setVisibility(View.GONE);

                // Only the team block reacts to clicks.
                holder.teams.setOnClickListener(this);
            }

            /**
             * Looks up the row's current position, since insertions above may have moved it since
             * binding. It then expands a collapsed group (children present) or collapses an
             * expanded one.
             */
            @Override
            public void onClick(View view) {
                int k = items.indexOf(holder.item);

                if(item.children!=null) {
                    // In mode 7 the children are wrapped into edit rows; otherwise they are
                    // inserted as they are.
                    if (viewMode==7)
                        wrapInsertChildren(item, k);
                    else
                        insertChildren(item, k);

                    item.expanded=true;

                    // Chevron views spin a full turn, counterclockwise on expand and clockwise on
                    // collapse, ending where they started.
                    animateChevron(holder, -360);

                    // Only non-bookmaker matches count towards the interstitial frequency.
                    if (!item.isBookmaker)
                        AppPreferences.getInstance().incrementItemOpenedMatchCounter();

                    // Once the opened pronostics reach the interstitial frequency, the ads are refreshed and the
                    // counter reset. This step is skipped in view mode 7.
                    if (AppPreferences.getInstance().getItemOpenedMatchCounter() >= AppPreferences.getInstance().getInterstitialFreq())    //Mise à jour barre de menu
                        if (viewMode!=7){
                            AnalyticsManager.getInstance().adManager.refresh();
                            AppPreferences.getInstance().resetItemOpenedMatchCounter();
                        }

                    // Scrolls when the first inserted row is at or past the last visible position.
                    // For example, a match at 10 with row 11 as the last visible one scrolls to
                    // 11, while a last visible row of 14 leaves the list still.
                    int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (lastVisiblePosition <= (k+1))
                        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, k+1);
                }
                else {
                    // Collapsing stores the detail rows back into item.children, ready for the
                    // next expand.
                    collectChildren(item, k);
                    animateChevron(holder, 360);
                    item.expanded = false;
                }
            }
        }

        /**
         * Gestionnaire des clicks sur un pronostic recommandé
         */
        private class RecommendedClickListener implements View.OnClickListener {
            RecommendedItem item;
            RecommendedPronoViewHolder holder;

            /**
             * Binds the row on construction, as MatchRowClickListener does, and listens on the
             * prono block.
             */
            public RecommendedClickListener(int position, RecommendedItem item, RecommendedPronoViewHolder holder) {
                this.item = item;
                this.holder = holder;

                holder.item = item;
                holder.pronostic.setText(item.pronostic);

                // Reliability is shown with two decimals in the default locale and truncated to an
                // int for the pie; for example, 72.456 gives 72.46% and progress 72. A missing
                // value shows 0% with a gray border.
                if (item.reliability!=null) {
                    holder.reliabilityProgress.setProgress(item.reliability.intValue());
                    holder.reliabilityProgress.setText(String.format("%.2f%%", item.reliability));
                    holder.layout.setBackgroundResource(R.drawable.bg_round_border_innergold_outerorange);
                }
                else {
                    holder.reliabilityProgress.setProgress(0);
                    holder.reliabilityProgress.setText("0%");
                    holder.layout.setBackgroundResource(R.drawable.bg_round_border_innergold_outergray);
                }

                holder.pronoLayout.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Before toggling, every other open recommended group (children null) is
                // collapsed; the scan starts at index 1, so row 0 is never checked.
                int k = items.indexOf(holder.item);
                for (int i=1;i<items.size();i++)
                    if (i!=k && (items.get(i) instanceof RecommendedItem) && (((RecommendedItem) items.get(i)).children == null)){
                        collectGroupChildren((RecommendedItem)items.get(i), i);
                        ((RecommendedItem) items.get(i)).expanded = false;
                    }

                // Collapsing groups above this row may have moved it, so its position is read
                // again.
                k = items.indexOf(holder.item);

                // Null children means the group is open, so it is collapsed. Otherwise its stored
                // rows are inserted below it and the list scrolls as for match rows.
                if (item.children == null) {
                    collectGroupChildren(item, k);
                    item.expanded=false;
                }
                else {
                    insertGroupChildren(item, k);

                    int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (lastVisiblePosition <= (k+1))
                        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, k+1);
                }
            }
        }

    /**
     * Mode 7 : passage en édition depuis le détail du match
     * Mode 1 : retour au détail depuis l'édition
     */
    private void applyRowAction(int k, MatchTitleItem item, int mode) {
        // Starts by moving the rows that follow k back into item.children. Both modes then replace
        // that list with just the stored detail from selectedPronos.
        collectChildren(item, k);
        item.expanded=false;

        // Mode 7: the match's rows are replaced by one edit row wrapping the stored detail, and
        // the main activity is told that editing began.
        if (mode==7){
            item.children = new ArrayList<>();
            item.children.add(this.selectedPronos.get(item.matchId.intValue()));
            wrapInsertChildren(item, k);
            item.expanded=true;

            AnalyticsManager.getInstance().mainActivity.onPronoEditStarted();
        }
        else if (mode==1){
            item.children = new ArrayList<>();
            item.children.add(this.selectedPronos.get(item.matchId.intValue()));

            AnalyticsManager.getInstance().mainActivity.onPronoEditClosed();

            // Inserting after k-1 puts the detail at k, which pushes the edit row down to k+1
            // ahead of the collect below. The collect takes the edit row out of the list, and the
            // match stays expanded on its detail.
            insertChildren(item, k-1);

            collectChildren(item, k);
            item.children=null;
            item.expanded=true;
        }

        // Both modes add to the opened-match counter for non-bookmaker matches, but only
        // MatchRowClickListener checks it against the interstitial frequency.
        if (!item.isBookmaker)
            AppPreferences.getInstance().incrementItemOpenedMatchCounter();

    }

    /**
     * Animation des chevrons
     * @param holder viewholder
     * @param rotation amplitude rotation
     */
        private void animateChevron(MatchRowViewHolder holder, int rotation) {
            // Each call starts the rotation at 0, whatever the views' current rotation. Below
            // Honeycomb nothing animates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                float oldRotation = 0;
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(holder.hour, "rotation",
                        oldRotation,
                        oldRotation +
                                rotation);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(holder.fdjIndex, "rotation",
                        oldRotation,
                        oldRotation +
                                rotation);
                anim1.setDuration(300);
                anim2.setDuration(300);
                anim1.start();
                anim2.start();
            }
        }

        /**
         * Insertion des details du match
         * @param item Element match
         * @param k position du match dans le Recyclerview
         */
        private void insertChildren(MatchTitleItem item, int k) {
            // Clearing item.children afterwards marks the group as open. For example, k 4 with two
            // children fills positions 5 and 6 and notifies two rows inserted from 5.
            int i=k+1;
            for (Object o : item.children)
                items.add(i++, o);

            notifyItemRangeInserted(k+1, i-k-1);

            item.children=null;
        }

    private void insertGroupChildren(RecommendedItem item, int k) {
        // Same as insertChildren, for a recommended group.
        int i=k+1;
        for (Object o : item.children)
            items.add(i++, o);

        notifyItemRangeInserted(k+1, i-k-1);

        item.children=null;
    }

    private void wrapInsertChildren(MatchTitleItem item, int k) {
        // Like insertChildren, but each child not already a MatchDetailRow is wrapped in one, so
        // every inserted row binds as an edit row. A child of any other type fails the
        // MatchDetailItem cast.
        int i=k+1;
        for (Object o : item.children) {
            if (o instanceof MatchDetailRow)
                items.add(i++, o);
            else
                items.add(i++, new MatchDetailRow((MatchDetailItem) o));
        }

        notifyItemRangeInserted(k+1, i-k-1);

        item.children=null;
    }

    private void collectGroupChildren(RecommendedItem item, int k) {
        // Same as collectChildren, for a recommended group.
        int i=k+1;
        item.children = new ArrayList<>();
        while(items.size()>(k+1) && (items.get(k+1) instanceof MatchDetailItem || items.get(k+1) instanceof RankUserItem  || items.get(k+1) instanceof MatchDetailRow))
        {
            item.children.add(items.remove(k+1));
            i++;
        }
        notifyItemRangeRemoved(k+1, i-k-1);
    }

    /**
         * Retrait des details du match
         * @param item Element match
         * @param k position du match dans le Recyclerview
         */
        private void collectChildren(MatchTitleItem item, int k) {
            // Removes rows from k+1 while they are detail, rank-user or edit rows, stopping at the
            // first other row or the end of the list. For example, detail rows at 5 and 6 before a
            // match at 7 leave i at 7 and notify 2 rows removed from 5. With nothing to remove,
            // children becomes an empty list and 0 rows are notified.
            int i=k+1;
            item.children = new ArrayList<>();
            while(items.size()>(k+1) && (items.get(k+1) instanceof MatchDetailItem || items.get(k+1) instanceof RankUserItem  || items.get(k+1) instanceof MatchDetailRow))
            {
                item.children.add(items.remove(k+1));
                i++;
            }

            notifyItemRangeRemoved(k+1, i-k-1);
        }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
        public void bindHeaderView(View header, int position) {
            // Binds the layout the sticky decoration built for the header at position; the share
            // button is always hidden on this copy.
            HeaderViewHolder headerViewHolder = new HeaderViewHolder(header);
            headerViewHolder.shareButton.setVisibility(View.GONE);

            // Title is read as a HeaderTextItem, then, after a failed cast, as a PariHeaderItem.
            // Any other row leaves the title untouched and prints the error.
            try {
                headerViewHolder.title.setText(((HeaderTextItem) items.get(position)).title);
            }
            catch (Exception ex){
                try{
                    headerViewHolder.title.setText(((PariHeaderItem) items.get(position)).title);
                }
                catch (Exception ex2){
                    ex2.printStackTrace();
                }
            }
        }

    @Override
     public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only place where recyclerView and context are set; every method that uses them needs the
        // adapter attached.
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
    }

    /**
     * Partage en image d'un match (mode 0) ou d'un pari (mode 1)
     */
    class ShareImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * In mode 0, position is the detail row and the match is read one row above it. In mode 1,
         * position is the bet header.
         */
        private int mode;
        /**
         * Button that started the share. It is hidden while the picture is taken and shown again
         * afterwards.
         */
        private View v;
        /**
         * Extra buttons hidden during a match share (notification and edit). They are not shown
         * again here; the rebind in onPostExecute handles them.
         */
        private View v2;
        private View v3;
        private String tag;
        private int position;
        Bitmap bmp = null;
        /**
         * Row views captured on the main thread in onPreExecute and stitched into one image off
         * it.
         */
        List<View> views = new ArrayList<>();
        /**
         * Caption drawn on the image: the short match date in mode 0, the bet author in mode 1.
         */
        StringBuilder builder = new StringBuilder();
        String textMessageContent;
        /**
         * Set only when a bitmap was built; onPostExecute reads it only after checking bmp.
         */
        Boolean enregistrementOK;

        public ShareImageTask(int mode, int position, View v){
            this.mode=mode;
            this.v=v;
            this.position=position;
        }

        public ShareImageTask(int mode, int position, View v, View v2, View v3){
            this.mode=mode;
            this.v=v;
            this.v2=v2;
            this.v3=v3;
            this.position=position;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread: it stitches the captured views, draws the caption and tag,
            // and writes the result to shareImg.jpg. A failed build leaves bmp null and skips
            // saving.
            try {
                this.bmp = ShareHelper.createShareImage(context, builder.toString(), ShareHelper.stitchViews(views), tag);
            }
            catch (Exception ex){ex.printStackTrace();}

            if (this.bmp!=null)
                this.enregistrementOK = ShareHelper.saveBitmap(context, bmp, "shareImg.jpg");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Shares the saved image together with the text message. A missing or unsaved picture
            // shows a failure message instead.
            if(bmp!=null && enregistrementOK)
            {
                String s1 = "textMessageContent=" + textMessageContent.toString();

                ShareHelper.shareContent(context, textMessageContent, "shareImg.jpg");
            }
            else
                AnalyticsManager.getInstance().showMessage(context.getString(R.string.msg_partage_impossible));

            // The buttons hidden for the picture come back; a detail row is bound again to show
            // its notification and edit buttons as its match allows.
            v.setVisibility(View.VISIBLE);
            if (mode==0)
                notifyItemChanged(position);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step. It hides the buttons so they
            // stay out of the picture, then gathers the row views and texts for the mode.
            if (v!=null)
                v.setVisibility(View.GONE);

            if (v2!=null)
                v2.setVisibility(View.GONE);

            if (v3!=null)
                v3.setVisibility(View.GONE);

            if(mode==0) {
                // Capture happens only when the row above the detail is its match; otherwise
                // nothing is collected.
                if(items.get(position-1) instanceof MatchTitleItem) {

                    MatchTitleItem matchTitleItem = (MatchTitleItem) items.get(position - 1);
                    views.add(recyclerView.findViewHolderForAdapterPosition(position-1).itemView);
                    views.add(recyclerView.findViewHolderForAdapterPosition(position).itemView);
                    builder.append(ShareHelper.formatShortDateTime(matchTitleItem.date));

                    tag=null;
                    // Team names drop each sign followed by one digit; for example, "Nice-1"
                    // becomes "Nice".
                    textMessageContent = String.format("%s - %s / %s %s", ShareHelper.formatShortDateTime(matchTitleItem.date), matchTitleItem.teamA.toString().replaceAll("[+-][0-9]", ""), matchTitleItem.teamB.toString().replaceAll("[+-][0-9]", ""), context.getString(R.string.msg_share_with));
                }
            }
            else if (mode==1) {
                PariHeaderItem header = (PariHeaderItem) items.get(position);

                if (recyclerView.getLayoutManager() != null) {
                    // Walks from the header over betCount+2 rows, keeping each laid-out row that
                    // is not a match detail. Each skipped row decrements position, which also
                    // lowers the loop bound by one. For example, betCount 3 covers at most 5 rows
                    // from the header.
                    for (int position2 = position; position2 < position + header.betCount + 2; position2++) {
                        if (!(recyclerView.findViewHolderForAdapterPosition(position2) instanceof MatchDetailViewHolder) && recyclerView.getLayoutManager().findViewByPosition(position2) != null)
                            views.add(recyclerView.getLayoutManager().findViewByPosition(position2));
                        else
                            position--;
                    }
                    // Afterwards the list scrolls to the row just past the captured range.
                    try {
                        if (recyclerView.getLayoutManager() != null)
                            recyclerView.getLayoutManager().scrollToPosition((position + header.betCount + 2));
                    }
                    catch (Exception ex){ex.printStackTrace();}
                }

                tag=header.tag;
                builder.append(header.author);
                textMessageContent = String.format("%s de %s - %s", header.title, header.author, context.getString(R.string.msg_share_with));

            }
        }
    }

        public void scrollToMatch(final Integer matchId) {
            // Posted so the search and scroll run after any pending layout. It scrolls to the
            // first match row with this id and does nothing when no row has it.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < items.size(); i++)
                            if ((items.get(i) instanceof MatchTitleItem) && ((MatchTitleItem) items.get(i)).matchId.equals(matchId)) {
                                int k=i;

                                if (k<0)
                                    k=1;

                                recyclerView.scrollToPosition(k);
                                return;
                            }
                    }
                    catch (Exception ex){ex.printStackTrace();}
                }
            });
        }

    public void scrollToPari(final Integer id_pari) {
        // Posted like scrollToMatch. It finds the bet header titled "Pari n°" followed by the id,
        // for example "Pari n°12" for 12, and scrolls three rows past it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < items.size(); i++)
                        if ((items.get(i) instanceof PariHeaderItem)){
                            String titre=((PariHeaderItem) items.get(i)).title;

                            Pattern p = Pattern.compile("^Pari n°(.*)$");
                            Integer index = 0;
                            Matcher m = p.matcher(titre);

                            if (m.find()) {
                                // A title with the prefix but no integer after it throws
                                // NumberFormatException, which ends the whole search through the
                                // outer catch.
                                index=Integer.valueOf(m.group(1));

                                if (index.equals(id_pari)){
                                    int k = i + 3;

                                    if (k<0)
                                        k=1;

                                    recyclerView.scrollToPosition(k);
                                    return;
                                }
                            }

                        }
                }
                catch (Exception ex){ex.printStackTrace();}
            }
        });
    }

    @Override
        public int getHeaderPositionForItem(int itemPosition) {
            // Walks back from itemPosition to the nearest header row and returns 0 when none is
            // found. For example, headers at 0 and 5 give 5 for item 8 and 0 for item 3.
            int headerPosition = 0;
            int position = itemPosition;
            do {
                if (this.isHeaderPosition(position)) {
                    headerPosition = position;
                    break;
                }
                position -= 1;
                if (position<0) {
                    position = 0;
                    break;
                }
            }
            while (position >= 0);
            return headerPosition;
        }

    @Override
        public int getHeaderLayoutId(int headerPosition) {
            return R.layout.item_row_match_titre_header;
        }

    @Override
        public boolean isHeaderPosition(int position) {
            // An out-of-range position throws inside the try and yields false.
            try {
                return items.get(position) instanceof HeaderTextItem || items.get(position) instanceof PariHeaderItem;
            }
            catch (Exception ex){ex.printStackTrace();}

            return false;
        }

    /**
     * Mise à jour des données
     * @param items Objets
     */
    public void setItems(List<Object> items, int viewMode) {
            // Only swaps the list and the mode. No change is notified, so expandAll or another
            // notify call has to follow before the view shows the new rows.
            this.items = items;
        this.viewMode = viewMode;
    }

    /**
     * Shows the rows given to setItems. The groups stay collapsed: scrollToToday and
     * dynamicalyChangeScoreOrProno read the detail kept in each match's children.
     */
    public void expandAll() {
        notifyDataSetChanged();
    }

    /**
     * Mise à jour du score ou du pronostic d'un match déjà affiché
     */
    public void dynamicalyChangeScoreOrProno(final MatchData bookmakerMatch, final int scoreCount, final int pronoCount) {
        try {
            // Posted to the RecyclerView. It finds the first match row with the match's id,
            // updates its status label and the detail's status and score texts, stores the counter
            // value and redraws the list. Only that first row changes.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < items.size(); i++) {
                            if ((items.get(i) instanceof MatchTitleItem) && ((MatchTitleItem) items.get(i)).matchId.equals(bookmakerMatch.id)) {
                                MatchTitleItem matchTitleItem = (MatchTitleItem) items.get(i);
                                AppPreferences preferences;
                                int counterType;
                                Integer counterValue;

                                if (matchTitleItem.isBookmaker) {
                                    MatchDisplay style = new MatchDisplay(bookmakerMatch);
                                    matchTitleItem.statusBackground = style.backgroundRes;
                                    matchTitleItem.statusColor = style.textColor;
                                    matchTitleItem.pronoOrScore = Html.fromHtml(style.html);

                                    MatchDetailItem detail;
                                    // Collapsed, the detail is the first stored child; expanded,
                                    // it is the row right after the match.
                                    if (!matchTitleItem.expanded)
                                        detail = (MatchDetailItem) matchTitleItem.children.get(0);
                                    else {
                                        i++;
                                        detail = (MatchDetailItem) items.get(i);
                                    }
                                    detail.statusText = PronosticFormatter.statusHtml(bookmakerMatch);
                                    detail.scoreText = PronosticFormatter.scoreSummary(bookmakerMatch);

                                    preferences = AppPreferences.getInstance();
                                    counterType = 3;
                                    counterValue = scoreCount;
                                }
                                else {
                                    // Pick is compared with the team names stripped of sign-digit
                                    // pairs: equal to team 1 gives "1", to team 2 gives "2", else
                                    // "Nul". For example, teams "Lyon" and "Nice-1" with pick
                                    // "Nice" give "2".
                                    String pick = (!matchTitleItem.expanded
                                            ? (MatchDetailPronoItem) matchTitleItem.children.get(0) : (MatchDetailPronoItem) items.get(i + 1)).pick;
                                    HalfTimePronostic prono = ShareHelper.copyPronostic(bookmakerMatch);
                                    String team1 = matchTitleItem.teamA.toString().replaceAll("[+-][0-9]", "");
                                    String team2 = matchTitleItem.teamB.toString().replaceAll("[+-][0-9]", "");
                                    prono.team1 = team1;
                                    prono.team2 = team2;
                                    prono.setPick(team1.equals(pick) ? "1" : team2.equals(pick) ? "2" : "Nul");

                                    // An exception from getSelectedOdds is printed and the update
                                    // continues.
                                    try {
                                        prono.getSelectedOdds();
                                    }
                                    catch (Exception ex){ex.printStackTrace();}

                                    MatchDisplay style = new MatchDisplay(prono);
                                    matchTitleItem.statusBackground = style.backgroundRes;
                                    matchTitleItem.statusColor = style.textColor;
                                    matchTitleItem.pronoOrScore = Html.fromHtml(style.html);

                                    MatchDetailPronoItem detail;
                                    if (!matchTitleItem.expanded)
                                        detail = (MatchDetailPronoItem) matchTitleItem.children.get(0);
                                    else {
                                        i++;
                                        detail = (MatchDetailPronoItem) items.get(i);
                                    }
                                    detail.statusText = PronosticFormatter.statusHtml(bookmakerMatch);
                                    detail.scoreText = PronosticFormatter.scoreSummary(bookmakerMatch);

                                    preferences = AppPreferences.getInstance();
                                    counterType = 2;
                                    counterValue = pronoCount;
                                }

                                // Counter type 3 records the score count for bookmaker matches;
                                // type 2 records the prono count for the others.
                                preferences.setLastTimestamp(counterType, counterValue);
                                // Whole list is redrawn, which also rebinds an expanded detail row
                                // with its new texts.
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    catch (Exception ex){ex.printStackTrace();}
                }
            });
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    public void moveToPosition(int position){
        try
        {
            // Any failure, such as a missing layout manager, is ignored without a trace.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, position);
        }
        catch ( Exception ex )
        {
        }
    }

    public int getFirstVisiblePosition(){
        // Assumes a LinearLayoutManager; any other manager type fails the cast.
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Recadrage sur le premier match de statut 7 datant de moins d'un jour
     */
    public void scrollToToday(){
        // Posted. It picks the first match row whose detail is planned and whose date is later
        // than this moment minus one day, then scrolls to that row plus 3, or plus 2 when the
        // match is the last row. For example, a match at 10 scrolls to 13.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<items.size();i++)
                    if (items.get(i) instanceof MatchTitleItem) {
                        // An expanded match holds no children: its detail is the next row.
                        MatchDetailItem detail = (MatchDetailItem) (((MatchTitleItem) items.get(i)).children != null ? ((MatchTitleItem) items.get(i)).children.get(0) : items.get(i + 1));
                        MatchTitleItem matchTitleItem = ((MatchTitleItem) items.get(i));
                        Calendar yesterday = Calendar.getInstance();
                        yesterday.add(Calendar.DATE, -1);
                        if ((detail.status==MatchData.STATUS_PLANNED) && matchTitleItem.date.after(yesterday.getTime())){
                            if (i<0)
                                i=1;

                            if (i < items.size()-1)
                                i++;

                            try {
                                recyclerView.scrollToPosition(i + 2);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return;
                        }
                    }
            }
        });
    }

    /**
     * Type de vue selon l'objet ; les en-têtes et objets non reconnus utilisent le type 3
     * @param position ligne
     * @return type de vue
     */
    @Override
    public int getItemViewType(int position) {
        // Any MatchDetailItem, prono details included, gets type 2, and the bind code tells them
        // apart. An EmptyMessageItem gets 1 and a FooterItem 11.
        if (!(items.get(position) instanceof HeaderTextItem) && !(items.get(position) instanceof PariHeaderItem)) {
            if (items.get(position) instanceof MatchTitleItem)
                return 0;
            if (items.get(position) instanceof EmptyMessageItem)
                return 1;
            if (items.get(position) instanceof MatchDetailItem)
                return 2;
            if (items.get(position) instanceof MatchDetailRow)
                return 4;
            if (items.get(position) instanceof PariDetailItem)
                return 5;
            if (items.get(position) instanceof RankUserItem)
                return 6;
            if (items.get(position) instanceof FriendItem)
                return 7;
            if (items.get(position) instanceof RecommendedItem)
                return 8;
            if (items.get(position) instanceof MarketMarkerItem)
                return 9;
            if (items.get(position) instanceof ChatMessageItem)
                return 10;
            if (items.get(position) instanceof FooterItem)
                return 11;

        }
        return 3;
    }


    /**
     * Crée ViewHolder
     * @param parent ViewGroup
     * @param viewType viewType
     * @return ViewHolder
     */
    @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            RecyclerView.ViewHolder viewHolder = null;

            // Types 1 and 3 both inflate the header layout; type 11 inflates an empty line.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (viewType) {
                case 0:
                    itemView = inflater.inflate(R.layout.item_row_match_titre, parent, false);
                    viewHolder = new MatchRowViewHolder(itemView);
                    break;
                case 1:
                    itemView = inflater.inflate(R.layout.item_row_match_titre_header, parent, false);
                    viewHolder = new HeaderViewHolder(itemView);
                    break;
                case 2:
                    itemView = inflater.inflate(R.layout.item_row_match_detail, parent, false);
                    viewHolder = new MatchDetailViewHolder(itemView);
                    break;
                case 3:
                    itemView = inflater.inflate(R.layout.item_row_match_titre_header, parent, false);
                    viewHolder = new HeaderViewHolder(itemView);
                    break;
                case 4:
                    itemView = inflater.inflate(R.layout.item_row_match_detail_create_prono, parent, false);
                    viewHolder = new CreatePronoViewHolder(itemView);
                    break;
                case 5:
                    itemView = inflater.inflate(R.layout.item_row_pari_detail, parent, false);
                    viewHolder = new PariDetailViewHolder(itemView);
                    break;
                case 6:
                    itemView = inflater.inflate(R.layout.item_row_rank_user, parent, false);
                    viewHolder = new RankUserViewHolder(itemView);
                    break;
                case 7:
                    itemView = inflater.inflate(R.layout.item_row_social_friends_result, parent, false);
                    viewHolder = new SocialFriendViewHolder(itemView);
                    break;
                case 8:
                    itemView = inflater.inflate(R.layout.item_row_recommended_prono, parent, false);
                    viewHolder = new RecommendedPronoViewHolder(itemView);
                    break;
                case 9:
                    itemView = inflater.inflate(R.layout.item_row_recommended_prono_marker_header, parent, false);
                    viewHolder = new RecommendedMarkerViewHolder(itemView);
                    break;
                case 10:
                    itemView = inflater.inflate(R.layout.item_row_chat_message, parent, false);
                    viewHolder = new ChatMessageViewHolder(itemView);
                    break;
                case 11:
                    itemView = inflater.inflate(R.layout.item_row_ligne_vide, parent, false);
                    viewHolder = new EmptyLineViewHolder(itemView);

                    break;
                default:
                    viewHolder = null;
                    break;
            }

            return viewHolder;
        }

        /**
         * Complète View en fonction du type
         * @param holder ViewHolder
         * @param position ligne
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecyclerView.ViewHolder h = holder;

            // Branches on the row's class, and each branch casts the holder to the class
            // getItemViewType chose for it, so the two methods must agree.
            final Object item = items.get(position);

            if ((item instanceof HeaderTextItem) || (item instanceof PariHeaderItem)) {
                final HeaderViewHolder headerHolder = (HeaderViewHolder) h;
                headerHolder.title.setText( (item instanceof HeaderTextItem) ? ((HeaderTextItem)item).title : ((PariHeaderItem)item).title);

                if (item instanceof  PariHeaderItem) {
                    headerHolder.shareButton.setVisibility(View.VISIBLE);
                    // Share for a bet header uses the holder's position read at click time.
                    headerHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                new ShareImageTask(1, headerHolder.getAdapterPosition(), headerHolder.shareButton).execute();
                            }
                            catch (Exception ex){ex.printStackTrace();}
                        }
                    });
                }
                else
                    headerHolder.shareButton.setVisibility(View.GONE);

                {
                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) headerHolder.header.getLayoutParams();

                    // First row gets only a bottom margin; later headers get the same space above
                    // as below.
                    if (position == 0) {
                        param.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.match_date_bottom_margin));
                    } else {
                        param.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.match_date_bottom_margin), 0, context.getResources().getDimensionPixelSize(R.dimen.match_date_bottom_margin));
                    }

                    headerHolder.header.setLayoutParams(param);
                }
            }
            else if (item instanceof EmptyMessageItem) {
                // Empty-message rows reuse the header holder, view type 1.
                HeaderViewHolder sectionHolder = (HeaderViewHolder) h;
                sectionHolder.title.setText(((EmptyMessageItem) item).title);
                sectionHolder.shareButton.setVisibility(View.GONE);
            }
            else if (item instanceof MatchTitleItem) {

                // The listener's constructor does the binding; the object lives on as the team
                // block's click listener.
                new MatchRowClickListener((MatchTitleItem) item, (MatchRowViewHolder) h);
            } else if (item instanceof RecommendedItem) {

                // Same pattern as match rows: the constructor binds and stays as the prono block's
                // listener.
                new RecommendedClickListener(position, (RecommendedItem) item, (RecommendedPronoViewHolder) h);
            } else if (item instanceof FooterItem) {

            } else if (item instanceof ChatMessageItem) {
                final ChatMessageViewHolder chatHolder = (ChatMessageViewHolder) h;
                ChatMessageItem messageItem = ((ChatMessageItem) item);

                chatHolder.message.setText(messageItem.message);
                chatHolder.pseudo.setText(messageItem.author.pseudo);

                // Avatar is loaded center-cropped, then cut to a circle.
                Glide.with(context)
                    .load(messageItem.author.avatarUrl)
                    .apply(new RequestOptions().transforms(new CenterCrop(), new CircleCrop()))
                    .into(chatHolder.photo);
            }

            else if (item instanceof MarketMarkerItem) {
                RecommendedMarkerViewHolder marketHolder = (RecommendedMarkerViewHolder) h;
                MarketMarkerItem marker = ((MarketMarkerItem) item);

                marketHolder.fdjIndex.setText(marker.fdjIndex.toString());
                marketHolder.description.setText(marker.description);

                // First marker gets the base top margin and later ones four times it; the bottom
                // margin is 1 px.
                ViewGroup.MarginLayoutParams param  = (ViewGroup.MarginLayoutParams) marketHolder.layout.getLayoutParams();

                param.setMargins(0,(position==0) ? context.getResources().getDimensionPixelSize(R.dimen.match_date_padding) : context.getResources().getDimensionPixelSize(R.dimen.match_date_padding) * 4, 0, 1);
            }
            else if (item instanceof MatchDetailItem) {
                final MatchDetailViewHolder detailHolder = (MatchDetailViewHolder) h;
                final MatchDetailItem detail = (MatchDetailItem) item;

                // Sharing hides the share, notification and edit buttons during capture, and
                // onPostExecute rebinds this row to restore them.
                detailHolder.shareButton.setVisibility(View.VISIBLE);
                detailHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            new ShareImageTask(0, detailHolder.getAdapterPosition(), detailHolder.shareButton, detailHolder.notificationButton, detailHolder.editButton).execute();
                        }
                        catch (Exception ex){ex.printStackTrace();}
                    }
                });

                // No notification toggle for status 1 or finished matches. Otherwise the bell
                // shows the per-match setting from AppPreferences and flips it on each click.
                if ((detail.status == 1) || MatchData.isFinished(detail.status)) {
                    detailHolder.notificationButton.setVisibility(View.GONE);
                }
                else {
                    detailHolder.notificationButton.setVisibility(View.VISIBLE);
                    if (AppPreferences.getInstance().isNotificationsEnabled(detail.matchId))
                        detailHolder.notificationButton.setImageResource(R.drawable.ic_notifications_green_24dp);
                    else
                        detailHolder.notificationButton.setImageResource(R.drawable.ic_notifications_off_bordeaux_24dp);

                    detailHolder.notificationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!AppPreferences.getInstance().isNotificationsEnabled(detail.matchId)) {
                                AppPreferences.getInstance().setNotificationsEnabled(detail.matchId, true);
                                detailHolder.notificationButton.setImageResource(R.drawable.ic_notifications_green_24dp);
                            }
                            else {
                                AppPreferences.getInstance().setNotificationsEnabled(detail.matchId, false);
                                detailHolder.notificationButton.setImageResource(R.drawable.ic_notifications_off_bordeaux_24dp);
                            }
                        }
                    });
                }

                // Hidden here, though its listener is set to open the match chat.
                detailHolder.writeMessageButton.setVisibility(View.GONE);
                detailHolder.writeMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsManager.getInstance().mainActivity.openChatDialog(detail.matchId, ChatDialogFragment.TOPIC_MATCH);
                    }
                });
                detailHolder.competition.setText(detail.competition);

                detailHolder.status.setText(Html.fromHtml(detail.statusText));

                // Edit is offered only for matches not finished, live or cancelled. The icon shows
                // add when the basket has no pick for the match, and edit when it has one.
                if (!(MatchData.isFinished(detail.status) || MatchData.isLive(detail.status) || MatchData.isCancelled(detail.status)))
                {
                    if  (!PronoBasket.getInstance().hasProno(detail.matchId))
                        detailHolder.editButton.setImageResource(R.drawable.ic_add_box);
                    else
                        detailHolder.editButton.setImageResource(R.drawable.ic_create);

                    detailHolder.editButton.setVisibility(View.VISIBLE);
                    detailHolder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logged-out users get an alert and the login screen instead of edit
                            // mode.
                            if (!PronoAuthManager.getInstance().isLoggedIn())
                            {
                                AnalyticsManager.getInstance().showAlert(context.getString(R.string.msg_connection_necessaire_pour_parier));
                                AnalyticsManager.getInstance().getActivity().openLogin();
                                return ;
                            }

                            try {
                                // The match row is expected just above this detail row, at its
                                // current position. The detail is stored under the match id before
                                // switching to edit mode.
                                int position = detailHolder.getAdapterPosition();
                                MatchTitleItem matchTitleItem = (MatchTitleItem) items.get(position - 1);

                                MatchListAdapter.this.selectedPronos.put(matchTitleItem.matchId, detail);

                                applyRowAction(position-1, matchTitleItem, 7);
                            }
                            catch (Exception ex) { ex.printStackTrace(); }
                        }
                    });
                }
                else
                    detailHolder.editButton.setVisibility(View.GONE);

                // Prono details get the tipster block. Plain details hide every view of it, since
                // a recycled holder may have shown them for a prono.
                if (item instanceof MatchDetailPronoItem) {
                    MatchDetailPronoItem pronoItem = (MatchDetailPronoItem) item;

                    detailHolder.pronoLayout.setVisibility(View.VISIBLE);

                    if (pronoItem.pronoTitle!=null) {
                        detailHolder.pronoTitle.setVisibility(View.VISIBLE);
                        detailHolder.pronoTitle.setText(Html.fromHtml(pronoItem.pronoTitle));
                    }
                    else
                        detailHolder.pronoTitle.setVisibility(View.GONE);

                    detailHolder.pronoAnalysis.setText(Html.fromHtml(pronoItem.analysis));

                    if (pronoItem.pronostic1N2!=null) {
                        detailHolder.pronostic1N2.setText(Html.fromHtml(pronoItem.pronostic1N2));
                        detailHolder.pronostic1N2.setVisibility(View.VISIBLE);
                    }
                    else
                        detailHolder.pronostic1N2.setVisibility(View.GONE);

                    // Reliability -1 hides the pie. Otherwise it is a value out of 100 shown as
                    // tenths; for example, 73 gives progress 73 and the text 7/10 by integer
                    // division.
                    if (pronoItem.reliability == -1)
                        detailHolder.reliabilityProgress.setVisibility(View.GONE);
                    else {
                        detailHolder.reliabilityProgress.setVisibility(View.VISIBLE);

                        detailHolder.reliabilityProgress.setMax(100);
                        detailHolder.reliabilityProgress.setProgress(pronoItem.reliability);
                        detailHolder.reliabilityProgress.setText(String.format("%d/10", pronoItem.reliability / 10));
                    }

                    detailHolder.myPronoButton.setVisibility(View.VISIBLE);
                    // The click posts a BookmakerLinkRunnable, which shows the section for
                    // pronoItem.matchId.
                    detailHolder.myPronoButton.setOnClickListener(new BookmakerLinkClickListener(this, pronoItem));
                }
                else {
                    detailHolder.pronoLayout.setVisibility(View.GONE);
                    detailHolder.reliabilityProgress.setVisibility(View.GONE);
                    detailHolder.pronoTitle.setVisibility(View.GONE);
                    detailHolder.pronoAnalysis.setVisibility(View.GONE);
                    detailHolder.pronostic1N2.setVisibility(View.GONE);
                    detailHolder.myPronoButton.setVisibility(View.GONE);
                }

                // Score block shows only for non-empty score text.
                if (detail.scoreText.length() > 0) {
                    detailHolder.scoreTitle.setText(Html.fromHtml(context.getString(R.string.msg_scores)));
                    detailHolder.scoreLayout.setVisibility(View.VISIBLE);
                    detailHolder.score.setVisibility(View.VISIBLE);
                    detailHolder.score.setText(Html.fromHtml(detail.scoreText));
                }
                else {
                    detailHolder.score.setVisibility(View.GONE);
                    detailHolder.scoreLayout.setVisibility(View.GONE);
                }

                // Odds lines are rebuilt on each bind after removeAllViews, in Odds sort order,
                // with a 1 px light grey divider before every line but the first. For example,
                // three odds give three lines and two dividers.
                if(detail.odds!=null && detail.odds.size()>0) {
                    detailHolder.oddsContainer.setVisibility(View.VISIBLE);
                    detailHolder.oddsLayout.setVisibility(View.VISIBLE);

                    detailHolder.oddsLayout.removeAllViews();

                    int i = 0;
                    List<Odds> cots = new ArrayList<>();
                    for (int m = 0; m < detail.odds.size(); m++)
                        cots.add(detail.odds.valueAt(m));

                    Collections.sort(cots);

                    for (int j = 0; j < cots.size(); j++) {
                        Odds cote = cots.get(j);

                        if (i != 0) {
                            View coteDelimiteur = new View(context);
                            coteDelimiteur.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                            coteDelimiteur.setBackgroundColor(context.getResources().getColor(R.color.LightGrey));
                            detailHolder.oddsLayout.addView(coteDelimiteur);
                        }

                        i++;

                        View coteItemView = LayoutInflater.from(context).inflate(R.layout.layout_match_detail_cote, null);
                        MatchDetailCoteViewHolder coteHolder = new MatchDetailCoteViewHolder(coteItemView);

                        coteHolder.index.setText(cote.index.toString());
                        coteHolder.type.setText(cote.type);
                        coteHolder.values.setText(cote.cotes);

                        detailHolder.oddsLayout.addView(coteHolder.layout);
                    }

                } else {
                    detailHolder.oddsContainer.setVisibility(View.GONE);
                    detailHolder.oddsLayout.setVisibility(View.GONE);
                }

                // TV block shows only when a channel text is present and non-empty.
                if (detail.tvChannels != null && detail.tvChannels.length()>0){

                    detailHolder.tvTitle.setText(Html.fromHtml(context.getString(R.string.msg_diffuse_sur)));
                    detailHolder.tvLayout.setVisibility(View.VISIBLE);
                    detailHolder.tv.setVisibility(View.VISIBLE);
                    detailHolder.tv.setText(Html.fromHtml(detail.tvChannels));
                }
                else {

                    detailHolder.tvLayout.setVisibility(View.GONE);
                    detailHolder.tv.setVisibility(View.GONE);
                }

                // pronoId 0 means no linked prono. Otherwise the button stores the id in
                // AnalyticsManager.selectedMatchId and switches to fragment 2.
                if (detail.pronoId == 0)
                    detailHolder.voirPronoButton.setVisibility(View.GONE);
                else {
                    detailHolder.voirPronoButton.setVisibility(View.VISIBLE);
                    detailHolder.voirPronoButton.setText(Html.fromHtml(context.getString(R.string.msg_voir_prono)));
                    detailHolder.voirPronoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsManager.getInstance().selectedMatchId=detail.pronoId;
                            AnalyticsManager.getInstance().getActivity().switchFragment(2);
                        }
                    });
                }

            }
            else if (item instanceof MatchDetailRow) {
                // An edit row is bound only when the row above is its match; otherwise the holder
                // keeps whatever it showed before.
                if ((items.get(position - 1) instanceof MatchTitleItem)) {
                    final MatchTitleItem matchTitleItem = (MatchTitleItem) items.get(position - 1);

                    CreatePronoViewHolder matchCreatePronosViewHolder = (CreatePronoViewHolder) h;

                    MatchDetailRow detailRow = (MatchDetailRow) item;

                    matchCreatePronosViewHolder.competition.setText(detailRow.detail.competition);

                    // Status check uses the first stored child when the match holds any. After
                    // wrapInsertChildren the match holds none, so the edit button shows.
                    MatchDetailItem matchDetail =(matchTitleItem.children!=null)?(MatchDetailItem) matchTitleItem.children.get(0):null;

                    if (matchDetail!=null && (MatchData.isFinished(matchDetail.status) || MatchData.isLive(matchDetail.status) || MatchData.isCancelled(matchDetail.status)) )
                        matchCreatePronosViewHolder.editButton.setVisibility(View.GONE);
                    else {
                        matchCreatePronosViewHolder.editButton.setVisibility(View.VISIBLE);
                        matchCreatePronosViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Position passed is the edit row's own, which applyRowAction mode
                                // 1 relies on.
                                applyRowAction(matchCreatePronosViewHolder.getAdapterPosition(), matchTitleItem, 1);
                            }
                        });
                    }

                    // The selector builds the odds views and registers itself as their listener,
                    // so no reference to it needs to be kept.
                    new CreatePronoSelector(matchTitleItem, matchCreatePronosViewHolder, detailRow);
                }
            }

            else if (item instanceof PariDetailItem) {
                PariDetailViewHolder pariHolder = (PariDetailViewHolder) h;
                PariDetailItem pariItem = (PariDetailItem) item;
                pariHolder.stake.setText(pariItem.stake);
                pariHolder.gain.setText(pariItem.gain);
                pariHolder.totalOdds.setText(pariItem.totalOdds);
            }
            else if (item instanceof RankUserItem) {
                RankUserViewHolder rankHolder = (RankUserViewHolder) h;
                final RankUserItem rankItem = (RankUserItem) item;

                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) rankHolder.layout.getLayoutParams();

                // Indented rows get the big margin on both sides; the others get none.
                if (rankItem.indented)
                    param.setMargins(context.getResources().getDimensionPixelSize(R.dimen.big_margin), 0, context.getResources().getDimensionPixelSize(R.dimen.big_margin), 0);
                else
                    param.setMargins(0, 0, 0, 0);

                rankHolder.pseudo.setText((rankItem.user.anonymous) ? context.getString(R.string.jouer_anonyme) : rankItem.user.pseudo);
                // Rank is padded to four digits; for example, 7 shows 0007.
                rankHolder.rank.setText(String.format("%04d", rankItem.rank));

                // Orange for the user's own row, dark slate blue for other users, the default tab
                // text colour otherwise.
                if (rankItem.user.isSelf())
                    rankHolder.rank.setTextColor(context.getResources().getColor(R.color.MyOrange));
                else if (rankItem.user.otherUser)
                    rankHolder.rank.setTextColor(context.getResources().getColor(R.color.DarkSlateBlue));
                else
                    rankHolder.rank.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));

                if (rankItem.user.pendingCount > 0) {
                    rankHolder.pendingCount.setVisibility(View.VISIBLE);
                    rankHolder.pendingCount.setText(String.format("%d", rankItem.user.pendingCount));
                }
                else
                    rankHolder.pendingCount.setVisibility(View.GONE);

                // Negative reliability hides the pie but keeps its space. Otherwise the value is
                // truncated; for example, 64.8 shows 64%.
                if (rankItem.reliability >= 0) {
                    rankHolder.reliabilityProgress.setProgress((int)rankItem.reliability);
                    rankHolder.reliabilityProgress.setText(String.format("%d%%", (int)rankItem.reliability));
                    rankHolder.reliabilityProgress.setVisibility(View.VISIBLE);
                }
                else
                    rankHolder.reliabilityProgress.setVisibility(View.INVISIBLE);

                if (rankItem.user.bankroll != null) {
                    rankHolder.bankroll.setText(ShareHelper.formatDecimal(rankItem.user.bankroll));
                    rankHolder.bankrollLayout.setVisibility(View.VISIBLE);
                } else {
                    rankHolder.bankrollLayout.setVisibility(View.GONE);
                }

                // Long press shows the gain rate message in sections 10, 11 and 13, with the
                // this-month text for 11. It returns false in every case, so the press is never
                // reported as consumed.
                rankHolder.bankrollLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (AnalyticsManager.getInstance().currentSection==10){
                            AnalyticsManager.getInstance().showMessage(String.format(context.getString(R.string.msg_benefice_depuis_inscription), rankItem.user.pseudo, ShareHelper.formatDecimal(rankItem.user.gainRate)));
                        }
                        else if (AnalyticsManager.getInstance().currentSection==11){
                            AnalyticsManager.getInstance().showMessage(String.format(context.getString(R.string.msg_benefice_ce_mois), rankItem.user.pseudo, ShareHelper.formatDecimal(rankItem.user.gainRate)));
                        }
                        else if (AnalyticsManager.getInstance().currentSection==13){
                            AnalyticsManager.getInstance().showMessage(String.format(context.getString(R.string.msg_benefice_depuis_inscription), rankItem.user.pseudo, ShareHelper.formatDecimal(rankItem.user.gainRate)));
                        }
                        else
                            return false;

                        return false;
                    }
                });

                rankHolder.layout.setBackgroundResource(R.drawable.bg_round_border_innerwhite_outergreen);

                // Shared by the pie and the follow button. It opens the user's pronos dialog,
                // except on Ice Cream Sandwich or older, where only a message shows.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            AnalyticsManager.getInstance().showMessage(context.getString(R.string.terminal_mobile_incompatible));
                        else
                            AnalyticsManager.getInstance().getActivity().showUserPronosDialog(rankItem.user);
                    }
                };

                rankHolder.reliabilityProgress.setOnClickListener(onClickListener);
                rankHolder.followButton.setOnClickListener(onClickListener);

                try
                {
                    Glide.with(context)
                            .load(rankItem.user.avatarUrl)
                            .apply(new RequestOptions().transforms(new CenterCrop(), new CircleCrop()))
                            .into(rankHolder.photo);
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
            else if (item instanceof FriendItem) {
                final SocialFriendViewHolder friendHolder = (SocialFriendViewHolder) h;
                final FriendItem friend = ((FriendItem)item);

                // prepare runs before displayName is read.
                friend.prepare();

                friendHolder.displayName.setText(friend.displayName);

                friendHolder.addUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("action", "user_friend");
                        params.put("user_friend[dataPath]", friend.dataPath);
                        params.put("user_friend[mode]", "add");

                        // Callbacks are registered on the shared PronoAuthManager before postData
                        // is called. On success, the returned message is shown.
                        PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
                            @Override
                            public void run() {
                                String  s = PronoAuthManager.getInstance().consumeMessage();
                                AnalyticsManager.getInstance().showMessage(s);

                                try {
                                    // Subscribes to the friend's publication topic, named from
                                    // dataPath; a failure is only printed.
                                    FirebaseMessaging.getInstance().subscribeToTopic("user-prono-publication-" + friend.dataPath);
                                }
                                catch (Exception ex){ex.printStackTrace();}
                            }
                        });

                        PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
                            @Override
                            public void run() {
                                String  s = PronoAuthManager.getInstance().consumeMessage();
                                AnalyticsManager.getInstance().showMessage(s);
                            }
                        });

                        // The request is sent only when no authentication is needed; otherwise the
                        // user is told a login is required.
                        if (!PronoAuthManager.getInstance().isAuthNeeded())
                            PronoAuthManager.getInstance().postData(params);
                        else
                            AnalyticsManager.getInstance().showMessage(context.getString(R.string.msg_connection_necessaire_pour_ajouter_utisateur_amis));
                    }
                });

                try
                {
                    Glide.with(context)
                            .load(friend.photoUrl)
                            .apply(new RequestOptions().transforms(new CenterCrop(), new CircleCrop()))
                            .into(friendHolder.photo);
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
        }

        /**
         * ViewHolder d'une ligne de cote
         */
        private static class MatchDetailCoteViewHolder extends RecyclerView.ViewHolder{
            TextView index, type, values;
            LinearLayout layout;

            MatchDetailCoteViewHolder(View cotesItemView) {
                super(cotesItemView);
                layout=cotesItemView.findViewById(R.id.match_detail_layout);
                index=cotesItemView.findViewById(R.id.match_detail_cote_index);
                type=cotesItemView.findViewById(R.id.match_detail_cote_type);
                values=cotesItemView.findViewById(R.id.match_detail_cote_cotes);
            }
        }

        /**
         * Holds every view of a match detail row; its prono, score, odds and TV blocks are shown
         * or hidden on each bind.
         */
        private static class MatchDetailViewHolder extends RecyclerView.ViewHolder {

            TextView pronoTitle, competition, status, pronoAnalysis, score, pronostic1N2, tvTitle, tv, scoreTitle;
            Button voirPronoButton;
            View myPronoButton, pronoLayout, tvLayout, oddsContainer, scoreLayout, shareButton;
            ProgressPieView reliabilityProgress;
            ImageView notificationButton, editButton, writeMessageButton;

            LinearLayout oddsLayout;

            MatchDetailViewHolder(View itemView) {
                super(itemView);
                shareButton = itemView.findViewById(R.id.match_detail_ic_share);
                notificationButton = itemView.findViewById(R.id.match_detail_ic_notification);
                editButton = itemView.findViewById(R.id.match_detail_ic_editer);
                writeMessageButton = itemView.findViewById(R.id.match_detail_ic_write_message);
                pronoLayout=itemView.findViewById(R.id.match_detail_prono_layout);
                pronoTitle=itemView.findViewById(R.id.match_detail_prono_titre);
                pronoAnalysis=itemView.findViewById(R.id.match_detail_prono_analyse);
                pronostic1N2=itemView.findViewById(R.id.match_detail_pronostic_1N2);
                reliabilityProgress=itemView.findViewById(R.id.match_detail_pronostic_fiabilite_progressbar);
                competition=itemView.findViewById(R.id.match_detail_competition);
                status=itemView.findViewById(R.id.match_detail_status);
                voirPronoButton=itemView.findViewById(R.id.match_detail_voir_prono_from_bookmaker);
                myPronoButton=itemView.findViewById(R.id.match_detail_consulter_myprono_from_bookmaker);
                oddsContainer=itemView.findViewById(R.id.match_detail_layout_cotes_container);
                oddsLayout=itemView.findViewById(R.id.match_detail_layout_cotes);
                tvLayout=itemView.findViewById(R.id.match_detail_diffusion_tv_layout);
                tvTitle=itemView.findViewById(R.id.match_detail_diffusionTvTitre);
                tv=itemView.findViewById(R.id.match_detail_diffusionTv);
                scoreLayout=itemView.findViewById(R.id.match_detail_layout_score);
                score=itemView.findViewById(R.id.match_detail_score);
                scoreTitle=itemView.findViewById(R.id.match_detail_score_titre);
            }
        }

        /**
         * Holder for the footer's empty line; nothing is bound.
         */
        private static class EmptyLineViewHolder extends RecyclerView.ViewHolder{
            public EmptyLineViewHolder(View itemLigneVide) {
                super(itemLigneVide);
            }
        }

        private static class ChatMessageViewHolder extends RecyclerView.ViewHolder{
            ImageView photo;
            TextView message, pseudo;

            ChatMessageViewHolder(View chatMessageItemView) {
                super(chatMessageItemView);
                photo=chatMessageItemView.findViewById(R.id.item_photo);
                message=chatMessageItemView.findViewById(R.id.item_message);
                pseudo=chatMessageItemView.findViewById(R.id.item_pseudo);
            }
        }

        /**
         * Holds a friend search result with its add button.
         */
        private static class SocialFriendViewHolder extends RecyclerView.ViewHolder{
            TextView displayName;
            ImageView photo;
            FloatingActionButton addUserButton;

            public SocialFriendViewHolder(View socialFriendItemView) {
                super(socialFriendItemView);
                displayName=socialFriendItemView.findViewById(R.id.item_displayname);
                photo=socialFriendItemView.findViewById(R.id.item_photo);
                addUserButton=socialFriendItemView.findViewById(R.id.item_row_social_friends_results_adduser);
            }
        }

}
