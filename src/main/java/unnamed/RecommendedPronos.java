package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * What the players bet on one match (id): per FDJ index, the players of each pick.
 */
public class RecommendedPronos {
    public int id;
    public SparseArray<RecommendedIndex> indexes = new SparseArray<>();

    /**
     * The bets on one market (FDJ index): players by pick, with the reliability of each pick.
     */
    public static class RecommendedIndex {
        public final int index;
        public Double fiabilite1;
        public Double fiabiliteN;
        public Double fiabilite2;
        private final SparseArray<List<RecommendedEntry>> playersByChoice = new SparseArray<>();

        public RecommendedIndex(int index) {
            this.index = index;
        }

        /**
         * Files the entry under pronostic "1", "N" or "2" (keys 0, 1 and 2), whose reliability is
         * favorite.
         */
        public void addEntry(String pronostic, Double favorite, RecommendedEntry entry) {
            int choice = "1N2".indexOf(pronostic);
            if (choice < 0) {
                return;
            }
            if (choice == 0) {
                fiabilite1 = favorite;
            } else if (choice == 1) {
                fiabiliteN = favorite;
            } else {
                fiabilite2 = favorite;
            }
            List<RecommendedEntry> players = playersByChoice.get(choice);
            if (players == null) {
                players = new ArrayList<>();
                playersByChoice.put(choice, players);
            }
            players.add(entry);
        }

        public SparseArray<List<RecommendedEntry>> getPlayersByChoice() {
            return playersByChoice;
        }

        @Override
        public String toString() {
            return "RecommendedIndex{" +
                    "index=" + index +
                    ", fiabilite1=" + fiabilite1 +
                    ", fiabiliteN=" + fiabiliteN +
                    ", fiabilite2=" + fiabilite2 +
                    ", playersByChoice=" + playersByChoice +
                    '}';
        }
    }

    /**
     * A player who made a pick, with the id of that prono.
     */
    public static class RecommendedEntry {
        public final UserInfo userInfo;
        public final int pronoId;

        public RecommendedEntry(UserInfo userInfo, int pronoId) {
            this.userInfo = userInfo;
            this.pronoId = pronoId;
        }

        @Override
        public String toString() {
            return "RecommendedEntry{" +
                    "userInfo=" + userInfo +
                    ", pronoId=" + pronoId +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "RecommendedPronos{" +
                "id=" + id +
                ", indexes=" + indexes +
                '}';
    }
}
