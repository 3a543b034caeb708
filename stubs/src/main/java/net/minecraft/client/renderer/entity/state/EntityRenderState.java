// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

/** What a renderer needs of an entity for one frame. */
public class EntityRenderState {
	public float boundingBoxHeight;
	public boolean isInvisible;
	public double distanceToCameraSq;
	/** The outline colour when the entity shows as glowing; 0 = no outline. */
	public int outlineColor;
}
