package ca.garribex.fmstudyguide;

import android.content.Context;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

// ============================================================================
public class Podcast extends TopicProgress
{
// Enums
	public enum PodcastState
	{
		/**
		 * These codes are stored in user data under "State". fromCode maps any unknown byte back
		 * to Normal, so existing codes must not be renumbered.
		 */
		Normal(0),
		Flagged(1);

		private final byte code;

		PodcastState(int value) {
			this.code = (byte) value;
		}

		public static PodcastState fromCode(byte code)
		{
			for (PodcastState state : values()) {
				if (state.getCode() == code) {
					return state;
				}
			}

			return Normal;
		}

		public byte getCode() {
			return code;
		}
	}

// Fields
	private int index = 0;
	/**
	 * Built in the constructor from the index, for example index 7 gives
	 * "podcasts/podcast_007.mp3". %03d pads to three digits, and larger indexes simply get longer.
	 */
	private String audioPath = null;
	private String title = null;
	private float duration = 0;
	private boolean allowCme = true;
	private boolean playable = true;
	/** Remote address of the audio, read from the URL element. Null for a bundled podcast. */
	private String url = null;
	private boolean downloadFailed = false;

	private ArrayList<String> authors = null;
	private ArrayList<String> reviewers = null;
	private ArrayList<String> speakers = null;

	private ArrayList<LessonSection> sections = null;
	private PodcastState state = PodcastState.Normal;
	private boolean sectionsLoaded = false; // true if the section metadata has been loaded
	/**
	 * Bit i set means the i-th tenth of the audio was reached. Only bits 0 to 9 are used, and the
	 * value is read from user data under "Progress".
	 */
	private int progressBits = 0;

// Constructor
	/** Creates a new podcast from the given XML markup and user podcast data.
	 * @param root XML node to parse.
	 * @param podcastIndex Unique index of the podcast.
	 * @param data User podcast data, or null if not set. */
	public Podcast(XmlNode root, int podcastIndex, ValueStore data)
	{
		index = podcastIndex;
		state = PodcastState.Normal;
		sectionsLoaded = false;

		// Without user data the podcast starts Normal with no progress bits.
		if (data != null)
		{
			state = PodcastState.fromCode(data.getByte("State", state.getCode()));
			progressBits = data.getInt("Progress", 0);
			setProgress(data.getInt("CurrentVersion", 0));
		}

	// Generate the path for the MP3
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb, Locale.CANADA);
		formatter.format("podcasts/podcast_%03d.mp3", index);
		audioPath = sb.toString();

	// Parse the XML
		if (root != null)
		{
			XmlNode node = root.getChild("Title");

			if (node != null) {
				title = node.getText();
			}

			node = root.getChild("Version");
			if (node != null) {
				// Non-numeric text makes Integer.parseInt throw NumberFormatException out of the
				// constructor. The same applies to AllowCME and Duration.
				setGoal(Integer.parseInt(node.getText()));
			}

			node = root.getChild("AllowCME");
			if (node != null) {
				// Any nonzero integer enables CME. If the node is absent, the default true is
				// kept.
				allowCme = (Integer.parseInt(node.getText()) != 0);
			}

			authors = parseNames(root.getChild("Authors"), "Author");
			reviewers = parseNames(root.getChild("Reviewers"), "Reviewer");
			speakers = parseNames(root.getChild("Speakers"), "Speaker");

			node = root.getChild("Duration");
			if (node != null) {
				duration = Float.parseFloat(node.getText());
			}

			// A podcast with a remote address is downloaded before it can play
			node = root.getChild("URL");
			if (node != null) {
				url = node.getText();
				playable = false;
			}
		}
	}

// Internal methods
	/** Formats a list of names into a comma-delimited string.
	 * @param names: List of names to concatenate.
	 * @return The resulting concatenated string. */
	private String formatNames(ArrayList<String>names)
	{
		int n;

		// One name gives "A", two give "A &<br>B", and three give "A,<br>B &<br>C". A null or
		// empty list gives "".
		if ((names != null) && ((n = names.size()) > 0))
		{
			String result = names.get(0);

			for (int i = 1; i < (n - 1); i++) {
				result += ",<br>" + names.get(i);
			}

			return (n > 1) ? result + " &<br>" + names.get(n - 1) : result;
		}

		return "";
	}

	/** Parses a list of names from the given XML node in the form of:<br>
	 * <code>&lt;Container&gt;&lt;&lt;name&gt;&gt;...&lt;/&lt;name&gt;&gt; &lt;/Container&gt;</code>
	 * @param node XML node containing the names.
	 * @param name Name of the XML child nodes containing the names.
	 * @return List of string names. */
	private ArrayList<String> parseNames(XmlNode node, String name)
	{
		int n;

		// Returns null rather than an empty list when the container is absent or has no matching
		// children. The count getters treat null as zero. Children with null text are skipped, so
		// the list can be shorter than n.
		if ((node != null) && ((n = node.countChildren(name)) > 0))
		{
			ArrayList<String> result = new ArrayList<>();

			for (int i = 0; i < n; i++)
			{
				XmlNode child = node.getChild(name, i);

				if ((child != null) && ((child.getText()) != null)) {
					result.add(child.getText());
				}
			}

			return result;
		}

		return null;
	}

// Methods
	/** Loads and parses the XML markup that describes the individual sections in a podcast. */
	public void loadSections(Context context)
	{
		// Loads at most once until releaseSections is called. If the asset fails to load, sections
		// stays empty but is still marked as loaded.
		if (!sectionsLoaded)
		{
			sections = new ArrayList<>();

		// Load and parse the podcast's XML node
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb, Locale.CANADA);

			formatter.format("podcasts/podcast_%03d.xml", index);

			XmlNode root = XmlNode.loadFromAssets(sb.toString(), context);

			if (root != null)
			{
				int i, n = root.countChildren("Section");

				for (i = 0; i < n; i++)
				{
					XmlNode node = root.getChild("Section", i);

					if (node != null)
					{
						LessonSection section = new LessonSection(node);
						sections.add(section);
					}
				}
			}

		// Set the loaded state
			sectionsLoaded = true;
		}
	}

	/** Marks a section in the podcast as being viewed.
	 * @param index Index of the section. */
	public void markSectionDone(int index)
	{
		// Out-of-range indexes are ignored. Progress is saved only when a new bit is set, so
		// repeated ticks inside the same tenth save nothing.
		if ((index >= 0) && (index < 10))
		{
			int bit = (1 << index);

			if ((progressBits & bit) == 0)
			{
				progressBits |= bit;
				AppData.getInstance().savePodcasts();
			}
		}
	}

// Properties (getters)
	public boolean isAllowCme() {
		return allowCme;
	}

	public int getProgressBits() {
		return progressBits;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public String getAuthors() {
		return formatNames(authors);
	}

	public float getDuration() {
		return duration;
	}

	public int getIndex() {
		return index;
	}

	public int getAuthorCount()
	{
		return ((authors != null) ? authors.size() : 0);
	}

	public int getReviewerCount()
	{
		return ((reviewers != null) ? reviewers.size() : 0);
	}

	public int getSpeakerCount()
	{
		return (speakers != null) ? speakers.size() : 0;
	}

	public String getReviewers() {
		return formatNames(reviewers);
	}

	public ArrayList<LessonSection> getSections() {
		return sections;
	}

	public String getSpeakers() {
		return formatNames(speakers);
	}

	public PodcastState getState() {
		return state;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public float getCompletion()
	{
		if (progressBits == 0) {
			return 0;
		}

	// Count the number of bits set
		int i, n = 0;

		for (i = 0; i < 10; i++)
		{
			if ((progressBits & (1 << i)) != 0) {
				++n;
			}
		}

		// Counts the set bits among the ten. For example, 0b0000010101 has 3 set bits and gives
		// 0.3.
		return (n >= 10) ? 1 : (n / 10.0f);
	}

	public boolean isPlayable() {
		return playable;
	}

	public String getUrl() {
		return url;
	}

	public boolean isDownloadFailed() {
		return downloadFailed;
	}

// Properties (setters)
	public void setFailed(boolean failed) {
		downloadFailed = failed;
	}

	public void toggleFlag()
	{
		// Every toggle is saved immediately.
		state = (state == PodcastState.Flagged) ? PodcastState.Normal : PodcastState.Flagged;
		AppData.getInstance().savePodcasts();
	}

// Internal methods
	/** Frees the memory occupied by podcast sections. */
	public void releaseSections()
	{
		// Afterwards getSections returns null until loadSections runs again.
		if (sectionsLoaded)
		{
			sections = null;
			sectionsLoaded = false;
		}
	}
}
// ============================================================================
