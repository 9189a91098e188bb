package com.galmera.assistant.casual;

/**
 * A* path finder on a grid for PushBoxesMainActivity. In map, 1 is a passable cell and any other
 * value blocks. Moves go to the four orthogonal neighbours, and the Manhattan distance is the
 * heuristic. A found shortest path is written back into the caller's own map: every cell on it,
 * start and end included, is set to -1.
 */
public class AStar
{
	private int[][] map;
	private int rows;
	private int columns;
	
	private static final int[] STEP_ROW = {-1, 1, 0, 0};
	private static final int[] STEP_COL = {0, 0, -1, 1};
	
	public AStar(int[][] map, int rows, int columns)
	{
		// The reference is kept, not copied, because the caller reads the -1 marks back from it.
		this.map = map;
		this.rows = rows;
		this.columns = columns;
	}
	
	/**
	 * Returns 1 when a path from (startRow, startCol) to (endRow, endCol) exists, and marks it in
	 * the map. Returns 0 otherwise and leaves the map unchanged.
	 */
	public int search(int startRow, int startCol, int endRow, int endCol)
	{
		int cells = rows * columns;
		int[] g = new int[cells];
		int[] f = new int[cells];
		int[] parent = new int[cells];
		boolean[] open = new boolean[cells];
		boolean[] closed = new boolean[cells];
		
		for(int k = 0; k < cells; k++)
		{
			parent[k] = -1;
		}
		
		int start = startRow * columns + startCol;
		int end = endRow * columns + endCol;
		
		g[start] = 0;
		f[start] = Math.abs(startRow - endRow) + Math.abs(startCol - endCol);
		open[start] = true;
		
		while(true)
		{
			// Take the open cell with the lowest f. The boards are at most 14x14, so a scan is
			// enough.
			int current = -1;
			for(int k = 0; k < cells; k++)
			{
				if(open[k] && (current == -1 || f[k] < f[current]))
				{
					current = k;
				}
			}
			
			if(current == -1)
			{
				return 0;
			}
			
			if(current == end)
			{
				break;
			}
			
			open[current] = false;
			closed[current] = true;
			
			int row = current / columns;
			int col = current % columns;
			
			for(int d = 0; d < 4; d++)
			{
				int nrow = row + STEP_ROW[d];
				int ncol = col + STEP_COL[d];
				
				if(nrow < 0 || nrow >= rows || ncol < 0 || ncol >= columns)
				{
					continue;
				}
				
				int next = nrow * columns + ncol;
				if(closed[next] || map[nrow][ncol] != 1)
				{
					continue;
				}
				
				int ng = g[current] + 1;
				if(!open[next] || ng < g[next])
				{
					g[next] = ng;
					f[next] = ng + Math.abs(nrow - endRow) + Math.abs(ncol - endCol);
					parent[next] = current;
					open[next] = true;
				}
			}
		}
		
		// Walk back from the end to the start and mark each cell of the path.
		int k = end;
		while(k != -1)
		{
			map[k / columns][k % columns] = -1;
			k = parent[k];
		}
		
		return 1;
	}
}
