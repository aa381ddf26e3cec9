/*
 * Maps form-type names to handler classes and applies the matching handler to a form. handleForm
 * trims the type, looks up its class, builds a fresh handler by reflection and returns what its
 * create produces; an unknown type or any failure leaves the form as it came in. Many types share
 * one class, so adding a form type usually means only a new map entry.
 */
package etd.quickapplet;

import etd.handler.Ago5Handler;
import etd.handler.DU41AHandler;
import etd.handler.DUXXHandler;
import etd.handler.FPU26LPsHandler;
import etd.handler.GU23Handler;
import etd.handler.SFHandler;
import etd.handler.TU133Handler;
import etd.handler.TU160Handler;
import etd.handler.Tu28Handler;
import etd.handler.VU56Handler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import quick.mypack.UserBean;

public class OpenHandlerFactory {

    private static Log logger = LogFactory.getLog(OpenHandlerFactory.class);
    /**
     * Keys are exact type names after trimming; values are classes, not instances, so no handler
     * object is shared between calls.
     */
    private static final Map<String, Class<? extends OpenHandler>> handlerMap;

    static {
        // Filled once when the class loads; HashMap put keeps only the last class for a key, so a
        // repeated name would override the earlier entry.
        handlerMap = new HashMap<String, Class<? extends OpenHandler>>();
        handlerMap.put("ТУ-160", TU160Handler.class);
        handlerMap.put("ДУ-41", DU41AHandler.class);
        handlerMap.put("ДУ-41а", DU41AHandler.class);
        handlerMap.put("ДУ-41и.1", DU41AHandler.class);
        handlerMap.put("ДУ-41и.2", DU41AHandler.class);
        handlerMap.put("ЭУ-44", TU160Handler.class);
        handlerMap.put("ЭУ-115", TU160Handler.class);
        handlerMap.put("ШУ-6", TU160Handler.class);
        handlerMap.put("ВУ-41М", TU160Handler.class);
        handlerMap.put("РБУ-10", TU160Handler.class);
        handlerMap.put("ТУ-5", TU160Handler.class);
        handlerMap.put("ТУ-164", TU160Handler.class);
        handlerMap.put("ТУ-161", TU160Handler.class);
        handlerMap.put("РБУ-8у", TU160Handler.class);
        handlerMap.put("ТЭУ-38", TU160Handler.class);
        handlerMap.put("РБУ-8 отчет", TU160Handler.class);
        handlerMap.put("ТУ-163", TU160Handler.class);
        handlerMap.put("ТУ-166", TU160Handler.class);
        handlerMap.put("ТУТ-23", TU160Handler.class);
        handlerMap.put("ТЭУ-13", TU160Handler.class);
        handlerMap.put("ВУ-25", TU160Handler.class);
        handlerMap.put("ВУ-56М", VU56Handler.class);
        handlerMap.put("ДУ-\u0425\u0425а", DUXXHandler.class);
        handlerMap.put("ДУ-\u0425\u0425у", DUXXHandler.class);
        handlerMap.put("ВУ-76", TU160Handler.class);
        handlerMap.put("ВУ-77", TU160Handler.class);
        handlerMap.put("ФПУ-26ЛПс", FPU26LPsHandler.class);
        handlerMap.put("ФПУ-26ЛПа", TU160Handler.class);
        handlerMap.put("ТУ-133_1", TU133Handler.class);
        handlerMap.put("ВУ-36п", TU160Handler.class);
        handlerMap.put("ГУ-23", GU23Handler.class);
        handlerMap.put("РБУ-1Ксх", TU160Handler.class);
        handlerMap.put("РБУ-3Ксх", TU160Handler.class);
        handlerMap.put("РБУ-1Ксх Пр.4", DUXXHandler.class);
        handlerMap.put("РБУ-3Ксх Пр.4", DUXXHandler.class);
        handlerMap.put("Счет-фактура", SFHandler.class);
        handlerMap.put("ТУ-28", Tu28Handler.class);
        handlerMap.put("АГО-5 (Связь)", Ago5Handler.class);
    }

    /**
     * Returns null when the type is unknown or the class can't be instantiated; newInstance needs
     * an accessible no-argument constructor.
     */
    private static OpenHandler getHandler(String type) {
        // Trimming lets names with stray leading or trailing spaces still match a key.
        type = type.trim();
        OpenHandler handlerObject = null;
        logger.debug("Get handler for type: <" + type + ">");
        if (handlerMap.containsKey(type)) {
            try {
                handlerObject = handlerMap.get(type).newInstance();
                logger.debug("Resived handler: <" + handlerMap.get(type).getName() + ">");
            } catch (InstantiationException e) {
                logger.error(AppletHelper.exceptionToString(e));

            } catch (IllegalAccessException e) {
                logger.error(AppletHelper.exceptionToString(e));
            }
        } else {
            logger.debug("Handler didn't set");
        }
        return handlerObject;
    }

    public static boolean handlerExist(String name) {
        System.out.println(handlerMap);
        // A null name is checked as the empty string, which no entry uses, so it yields false;
        // other names are trimmed as in getHandler.
        return handlerMap.containsKey(name != null ? name.trim() : "");
    }

    public static String handleForm(String type, String form, UserBean user) {
        OpenHandler handler = getHandler(type);
        if (handler != null) {
            logger.debug("Processing form");
            try {
                // Any exception from create is caught below, so a failing handler falls back to
                // the unmodified form rather than failing the caller.
                String str = handler.create(form, user);
                 logger.debug(form);
                 return str;
            } catch (Exception e) {
                logger.error(AppletHelper.exceptionToString(e));
            }
        }
        return form;
    }
}
