/*
 * Marker interface with no methods, so implementing it adds no behavior.
 */
package com.dalteria.myreader;

public interface IProtectedClass {
}
