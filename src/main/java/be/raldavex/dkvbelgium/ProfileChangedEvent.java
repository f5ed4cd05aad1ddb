/*
 * Empty class with no fields or methods, so an instance carries no data and can be told apart only
 * by its type.
 */
package be.raldavex.dkvbelgium;

public class ProfileChangedEvent {

}
