// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: gives the text of resourceId in
// the request's language from MC's own prompt files (ResourcesManager), else the text it is handed,
// formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.mc.lang.ResourcesManager;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String translated = ResourcesManager.getPromptWord(text, resourceId);
        return args.length == 0 ? translated : String.format(translated, args);
    }
}
