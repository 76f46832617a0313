// Stands in for Fabric's Kit type (io.fabric.sdk.android), which Maven does not serve here.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
