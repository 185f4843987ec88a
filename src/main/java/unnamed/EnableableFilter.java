/*
 * Holds an enabled flag that onStart sets and onStop clears; volatile makes changes visible across
 * threads.
 */
package unnamed;

public class EnableableFilter extends GlFilter {
    protected volatile boolean enabled = true;

    public EnableableFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public void onStart() {
        enabled = true;
    }

    @Override
    public void onStop() {
        enabled = false;
    }
}
