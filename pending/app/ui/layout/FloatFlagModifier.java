/*
 * Supplies per-node data: V reuses an incoming NodeData, or creates one when the argument is null
 * or of another type, then copies radius and clip onto it.
 */
package app.ui.layout;

import R.k_2;

import m0.f0_2;

public final class FloatFlagModifier extends k_2 implements f0_2 {
    public boolean clip;
    public float radius;

    @Override // m0.f0_2
    public Object V(Object obj) {
        NodeData nodeData = obj instanceof NodeData ? (NodeData) obj : null;
        if (nodeData == null) {
            nodeData = new NodeData();
        }
        nodeData.radius = this.radius;
        nodeData.clip = this.clip;
        return nodeData;
    }
}
