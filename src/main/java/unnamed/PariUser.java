/*
 * Holds one bet: its id, a score, a best score, and its list of prediction lines. Each line gives
 * a prediction id, a match id, prediction text, indexFdj and cote. Lines are added through
 * addPronoUser.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PariUser {

        public List<PariPronoUser> pariPronosUser = new ArrayList<>();
        public int idPari;
        public Double score = 0.0;
        public Double bestScore = -1.0;

        /**
         * Builds a new set on each call, so several lines on the same match give one id.
         */
        public Set<Integer> getMatchIds(){
            Set<Integer> idsMatchs = new HashSet<>();
            for(PariPronoUser p : pariPronosUser) idsMatchs.add(p.idMatch);
            return idsMatchs;
        }

    /**
     * This is an inner, non-static class, so each line keeps a reference to the PariUser that
     * created it.
     */
    public class PariPronoUser {
        public int idProno;
        public int idMatch;
        public String prediction;
        public int indexFdj;
        public double cote;

        @Override
        public String toString() {

            return "PariPronoUser{" +
                    "id_prono=" + idProno +
                    ", id_match=" + idMatch +
                    ", prono1N2='" + prediction + '\'' +
                    ", indexFdj=" + indexFdj +
                    ", cote=" + cote +
                    '}';
        }
    }

    public void addPronoUser(int idProno,int idMatch, String prediction, int indexFdj, double cote){
            PariPronoUser pariProno = new PariPronoUser();
            pariProno.idProno = idProno;
            pariProno.idMatch = idMatch;
            pariProno.prediction = prediction;
            pariProno.indexFdj = indexFdj;
            pariProno.cote = cote;
            pariPronosUser.add(pariProno);
    }

    /**
     * Score and best score are not printed.
     */
    @Override
    public String toString() {

        return "PariUser{" +
                "id_pari=" + idPari +
                ", pariPronosUser=" + pariPronosUser +
                '}';
    }
}
