package quarerio.ui.activity;

/**
 * The picker of the user's cloud files that MeetingWhiteboardlActivity starts: GridFileActivity
 * already reads "singleSelect" and returns the chosen UserFileEntity list as "choiceFile".
 */
public class UserFileActivity extends GridFileActivity {
}
