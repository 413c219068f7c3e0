package se.jalnelia.bolltest;

import java.util.ArrayList;
import java.util.List;

/**
 * Vilka kandidater som skickas upp till servern för granskning.
 */
final class ServerPick {

    static final int LOOK_EXTRA = 8;      // högst så många extra kandidater med hög look
    static final double LOOK_SEND = 0.8;  // lägsta look för den extra kvoten
    static final int SEND = 12;           // tak för vanliga kandidater

    static ArrayList<MotionDetector.Candidate> pick(List<MotionDetector.Candidate> all,
                                                    MotionDetector.Candidate ball) {
        // Delar rankas inte ihop med de vanliga kandidaterna; de kan bara komma
        // med via den extra kvoten för hög look.
        ArrayList<MotionDetector.Candidate> plain = new ArrayList<>();
        for (MotionDetector.Candidate c : all) {
            if (!c.part) plain.add(c);
        }
        ArrayList<MotionDetector.Candidate> out = pickOld(plain, ball);
        ArrayList<MotionDetector.Candidate> sure = new ArrayList<>();
        // Parts can only enter here. Candidates already chosen are skipped so none is sent twice.
        for (MotionDetector.Candidate c : all) {
            if (!Double.isNaN(c.look) && c.look >= LOOK_SEND && !out.contains(c)) sure.add(c);
        }
        sure.sort((a, b) -> Double.compare(b.look, a.look));
        // The result can hold up to 8 more than pickOld returned.
        for (int i = 0; i < sure.size() && i < LOOK_EXTRA; i++) out.add(sure.get(i));
        return out;
    }

    static ArrayList<MotionDetector.Candidate> pickOld(List<MotionDetector.Candidate> all,
                                                       MotionDetector.Candidate ball) {
        ArrayList<MotionDetector.Candidate> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> {
            // Likely balls (ballScore at least 0.5) come first, ordered by ballScore; the rest
            // follow by rank.
            boolean la = a.ballScore >= 0.5, lb = b.ballScore >= 0.5;
            if (la != lb) return la ? -1 : 1;
            if (la) return Double.compare(b.ballScore, a.ballScore);
            return Double.compare(rank(b), rank(a));
        });
        // SEND only limits unlikely candidates, so the output can exceed 12.
        ArrayList<MotionDetector.Candidate> out = new ArrayList<>();
        for (MotionDetector.Candidate c : sorted) {
            // Över taket tas bara troliga bollar och den följda bollen med.
            if (out.size() >= SEND && !(c.ballScore >= 0.5) && c != ball) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * attached cuts the ballScore term to 15%. blurAlong multiplies the result by 1.5.
     */
    private static double rank(MotionDetector.Candidate c) {
        // Kärnan är delad med MotionDetector.keepRank; busy-faktorn läggs på här.
        return (MotionDetector.keepRank(c)
                + 20.0 * c.ballScore * c.sizeFit * (c.attached ? 0.15 : 1.0))
                * busyFactor(c.busy) * (c.blurAlong ? 1.5 : 1.0);
    }

    /**
     * Examples: b 0 gives 1.0, 0.5 gives 0.6, 0.8 gives 0.06, and 1.0 hits the 0.03 floor.
     */
    static double busyFactor(double b) {
        // Linjärt fall, brantare över 0,6, aldrig under 0,03.
        return Math.max(0.03, 1.0 - 0.8 * b - Math.max(0.0, b - 0.6) * 1.5);
    }
}
