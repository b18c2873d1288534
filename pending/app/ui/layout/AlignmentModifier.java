/*
 * Supplies per-node data: V reuses an incoming NodeData, or creates one when the argument is null
 * or of another type, then stores a new AlignmentSpec built from alignment.
 */
package app.ui.layout;

import R.b_2;
import R.k_2;

import m0.f0_2;

public final class AlignmentModifier extends k_2 implements f0_2 {

    public b_2 alignment;

    @Override // m0.f0_2
    public Object V(Object obj) {
        NodeData nodeData = obj instanceof NodeData ? (NodeData) obj : null;
        if (nodeData == null) {
            nodeData = new NodeData();
        }
        nodeData.callback = new AlignmentSpec(this.alignment);
        return nodeData;
    }
}
