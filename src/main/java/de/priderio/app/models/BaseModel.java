/*
 * Declares an empty abstract base type with no fields or methods.
 */
package de.priderio.app.models;

public abstract class BaseModel {
}
