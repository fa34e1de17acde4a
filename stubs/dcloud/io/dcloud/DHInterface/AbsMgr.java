// Stand-in for the HTML5+ runtime (not served by any registry): the feature manager type handed to IFeature.init.
package io.dcloud.DHInterface;

public class AbsMgr {
}
