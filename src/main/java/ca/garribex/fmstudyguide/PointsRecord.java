package ca.garribex.fmstudyguide;

import java.util.ArrayList;

public class PointsRecord extends QuizQuestion {

	private int points = 0;
	private String diagnosisName = null;


	/**
	 * points stays 0 without a Points child. Non-numeric text, including surrounding spaces, makes
	 * parseInt throw NumberFormatException.
	 */
	public PointsRecord(XmlNode node, ArrayList<QuizOption> choices) {
		// Call the base constructor
		super(node);

		// See if the node contains the points value
		if (node != null) {
			XmlNode child = node.getChild("Points");
			if ((child != null) && (child.getText() != null)) {
				points = Integer.parseInt(child.getText());
			}
		}

		// The diagnosis name is the selection of the correct choice
		if (choices != null) {
			for (QuizOption choice : choices) {
				if ((choice != null) && choice.isCorrect()) {
					diagnosisName = choice.getSelection();
				}
			}
		}
	}


	@Override
	public int getScore() {
		return points;
	}


	public int computeScore() {
		return points;
	}


	public String getDiagnosisName() {
		return diagnosisName;
	}
}
