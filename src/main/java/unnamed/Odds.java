/*
 * Holds one odds row whose slash-separated string is parsed into doubles on the first getCote
 * call. Sorting puts "Mi-Temps" rows after all others.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Odds implements Comparable<Odds>, Serializable {
	public Integer index;
	public String cotes;
	public String type;
	private List<Double> values = new ArrayList<Double>();

	private void parseCotes() {
		// "1,85/3.2/x" parses to [1.85, 3.2, 1.0]; commas count as decimal points, and an
		// unparsable piece becomes 1.0.
		String[] tmpValues = cotes.split("/");
		for (int i = 0; i < tmpValues.length; i++) {
			try {
				values.add(Double.valueOf(tmpValues[i].replace(",", ".")));
			} catch (Exception e) {
				values.add(1.0);
			}
		}
	}
	@Override
	public int compareTo(Odds another) {
		// A "Mi-Temps" entry compares greater than any other, and equal to another "Mi-Temps".
		// Other types order by plain string comparison. A null type throws.
		if(!type.equals("Mi-Temps")) {
			return another.type.equals("Mi-Temps") ? -1 : type.compareTo(another.type);
		} else {
			return another.type.equals("Mi-Temps") ? 0 : 1;
		}


	}
	public Double getCote(int column) {
		try {
			// Parsing happens once, because the list is non-empty afterwards. An out-of-range
			// column or a null cotes string is caught and yields 0.0, and with null the parse is
			// retried on the next call.
			if(values.size() == 0) parseCotes();
			return values.get(column);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0.0;
	}

	public String getOdd(int column) {
		return ShareHelper.formatDecimal(getCote(column));
	}

	@Override
	public String toString() {
		return "Cote{" +
				"index=" + index +
				", cotes='" + cotes + '\'' +
				", type='" + type + '\'' +
				'}';
	}
}
