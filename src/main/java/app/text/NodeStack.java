/*
 * Keeps a stack of Dimensions nodes. The depth value lives in the top node's step field while a
 * node exists, and in the depth field otherwise.
 */
package app.text;

import java.util.Vector;

public class NodeStack
{
	public Vector stack;
	public Dimensions top;
	public int depth;
	
	public NodeStack()
	{
		stack = new Vector();
		top = null;
		depth = 0;
	}
	
	public int getDepth()
	{
		if (top == null) return depth;
		return top.step;
	}
	
	public void setDepth(int mode)
	{
		if (top != null)
			top.step = mode;
		else
			depth = mode;
	}
	
	public void pop()
	{
		if (stack.size()>0)
		{
			stack.remove(stack.size()-1);
			Dimensions oldNode = null;
			if (stack.size()>0)
				oldNode = (Dimensions)stack.get(stack.size()-1);
			top = oldNode;
			// Emptying the stack resets the fallback depth to 4.
			if (top == null)
				depth = 4;
		}
	}
	
	public boolean hasTop()
	{
		return (top != null);
	}
	
	public void incrementTopCount()
	{
		// Requires a top node; on an empty stack this throws NullPointerException.
		top.start++;
	}

	public void push(int nodeType)
	{
		// Only node types 0 and 1 are pushed; any other value is ignored.
		if ((nodeType == 0) || (nodeType == 1))
		{
			stack.add(new Dimensions(nodeType));
			top = (Dimensions)stack.get(stack.size()-1);
		}
	}
}
