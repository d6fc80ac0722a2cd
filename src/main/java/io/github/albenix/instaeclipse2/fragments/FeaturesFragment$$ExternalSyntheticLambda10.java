/*
 * Runnable holding a FeaturesFragment and two doubles; running it passes all three to a static
 * FeaturesFragment method, and it does nothing else.
 */
package io.github.albenix.instaeclipse2.fragments;

public final class FeaturesFragment$$ExternalSyntheticLambda10 implements Runnable {
    public final FeaturesFragment f$0;
    public final double f$1;
    public final double f$2;

    public FeaturesFragment$$ExternalSyntheticLambda10(FeaturesFragment featuresFragment, double d, double d2) {
        this.f$0 = featuresFragment;
        this.f$1 = d;
        this.f$2 = d2;
    }

    @Override
    public final void run() {
        FeaturesFragment.$r8$lambda$xVNb0zcs9VLMhUaoLc5bVrZq8UY(this.f$0, this.f$1, this.f$2);
    }
}
