package ctrip.android.tour.im.model;

/**
 * A destination of the menu question request. Only declared as a list type by the senders, which
 * write the destinations ({destinationID, sourceType}) by hand.
 */
public class DestinationDTO {
}
