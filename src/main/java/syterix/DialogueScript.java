/*
 * Plays back scripted dialogue one line per call. nextLine looks up the header "npc<n>state<s>"
 * for the NPC's current state, then the next "END" line after it. It returns each line between
 * them, then endMarker once, and resets for the next talk. All of this state is static, so only
 * one conversation runs at a time.
 */
package syterix;

public class DialogueScript
{
	
	
	final static int END_ALL = 88;
	static final int NPC_COUNT = 13;
	static private int endState  =1 ,npcStates[] =new int[NPC_COUNT];
	static private int endMarkIndex=0;
	static private int curReadIndex =0;
	static private boolean reading =false;
	static public String endMarker  ="IS_OVER";
	static public String lines[] = {};
	
	public DialogueScript()
	{
	}
	public void reset()
	{
	}
	public static String nextLine(int npc)
	{
		if (!reading)
		{
			//开始
			curReadIndex = findLineIndex(npc, npcStates[npc]);
			// A state with no header in the script has nothing to say: the talk ends at once.
			if (curReadIndex < 0)
			{
				curReadIndex = 0;
				return endMarker;
			}
			endMarkIndex=findLineIndex(END_ALL, endState);
			
			reading =true;
		}
		
		curReadIndex++;
		
		if (curReadIndex == endMarkIndex )
		{
			//到最后了			
			reading=false;
			curReadIndex=0 ;
			endMarkIndex =0;
			return endMarker ;
		}
		
		
		return lines[curReadIndex];
	}
	public static int findLineIndex(int npc , int state)
	{		
		String header =null;
		
		if (npc==END_ALL)
		{
			header  ="END";
		}
		else
		{
			// For example, npc 3 in state 2 gives "npc3state2". END_ALL ignores state.
			header  = "npc" + npc + "state" + state;
		}
				
		// The search begins at curReadIndex, not 0. For END that is the header just found, so the
		// nearest END after it closes the block.
		for (int i= curReadIndex; i< lines.length; i++ )
			if (header.equals(lines[i]))			
				return i;
		
		return -1;
	}
	
	
	public static void setNpcState(int npc,int state)
	{
		npcStates[npc] = state;
	}	
	
	public static int getNpcState(int npc)
	{
		return npcStates[npc];
	}
	
	
	public void resetNpcStates()
	{
		for (int i =0;i<NPC_COUNT;i++)
			npcStates[i]=1;
	
	}
	
}
