package com.fenvotro;

import io.dcloud.PandoraEntryActivity;

/**
 * The activity that shows the web app: the HTML5+ runtime's web-app activity under this app's name.
 */
public class PandoraEntryStart extends PandoraEntryActivity {
}
