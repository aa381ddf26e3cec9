package etd.handler;

/**
 * Fills user_role with the user's work name, as TU160Handler does.
 */
public class TU133Handler extends TU160Handler {
}
