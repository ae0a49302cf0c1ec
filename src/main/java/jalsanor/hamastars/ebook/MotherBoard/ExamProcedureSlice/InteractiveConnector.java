/*
 * Checks a drag-to-connect answer in an exam slice against the connector objects in the slice's
 * interaction list. A touch lookup finds the endpoint under a point, starDrag and endDrag record
 * the two endpoints, and one of the two verify methods then looks for a connector joining them in
 * either order. A matching, non-error connector that also passes the order and direction checks is
 * marked correct through the slice; otherwise the slice is told of the error or the dragged object
 * is put back. The recorded endpoints are shared state, so both drag calls are expected before
 * verifying.
 */
package jalsanor.hamastars.ebook.MotherBoard.ExamProcedureSlice;

import android.content.Context;
import android.util.Log;

import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.LimitedRangeObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;

/**
* @file     InteractiveConnector.java
* @brief    This File maintains Connector actions and logical operations
*/

public class InteractiveConnector {
	
	private ExamProcedureSlice examProcedureSlice = null;
	private Context context = null;
	
	public InteractiveConnector(ExamProcedureSlice examProcedureSlice,Context context)
	{
		this.context = context;
		this.examProcedureSlice = examProcedureSlice;
	}
	
	/**
	 * Returns the first connector target or limited-range object containing (x, y), or null. The
	 * endpoint already chosen at the other end of the drag is skipped, so a line cannot end where
	 * it began.
	 */
	public InteractionObject getTouchRectangleObject(float x,float y,String direction)
	{
		if(examProcedureSlice.interactionObjectList == null)
			return null;
		for(int i=0;i<examProcedureSlice.interactionObjectList.size();i++)
		{
			InteractionObject interactionObject = examProcedureSlice.interactionObjectList.get(i);
			// Because && binds tighter than ||, a LimitedRangeObject qualifies whatever its type,
			// while a touch rectangle qualifies only when its interactiveType is
			// "InteractiveConnector".
			if(interactionObject instanceof InteractiveTouchRectangleObject && ((InteractiveTouchRectangleObject)interactionObject).interactiveType.equals("InteractiveConnector")
			|| interactionObject instanceof LimitedRangeObject)
			{
				// Any direction other than "To" is treated as picking the start, so the current
				// toObject is excluded.
				if(direction.equals("To"))
				{
					if(fromObject != null && interactionObject.getIdentifier().equals(fromObject.getIdentifier()))
						continue;
				}
				else
				{
					if(toObject != null && interactionObject.getIdentifier().equals(toObject.getIdentifier()))
						continue;
				}
				if(interactionObject instanceof InteractiveTouchRectangleObject)
				{
					if(((InteractiveTouchRectangleObject)interactionObject).isInSide(x,y) == true)
						return interactionObject;
				}
				else
				{
					if(((LimitedRangeObject)interactionObject).isInSide(x,y) == true)
						return interactionObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * Endpoints of the current drag, read by both verify methods and by isCorrect, and kept until
	 * the next starDrag or endDrag.
	 */
	private InteractiveTouchRectangleObject fromObject = null;
	private InteractiveTouchRectangleObject toObject = null;
	public void starDrag(InteractiveTouchRectangleObject interactionObject)
	{
		fromObject = interactionObject;
	}
	
	public void endDrag(InteractiveTouchRectangleObject interactionObject)
	{
		toObject = interactionObject;
	}
	
	public boolean verifyOperation()
	{
		// Empty identifiers stand in for a missing endpoint, so comparisons below never run on
		// null.
		String fromObjectIdentifier = "";
		String toObjectIdentifier = "";
		if(fromObject!=null)
			fromObjectIdentifier = fromObject.getIdentifier();
		if(toObject!=null)
			toObjectIdentifier = toObject.getIdentifier();
		ConnectorObject answerObject= null;
		examProcedureSlice.hideHint();
		// Holds the identifier of the last connector scanned, which becomes the one reported to
		// error when the answer is wrong.
		String originalIdentify = null;
		if(examProcedureSlice.interactionObjectList!=null)
		{
			for(InteractionObject interactionObject: examProcedureSlice.interactionObjectList)
			{
				if(interactionObject.getFormatterType().equals("Wellero.AddIns.Whiteboard.ConnectorObjectFormatter"))
				{
					// 檢驗回答部分相對連接的物件或是答對的線
					originalIdentify = ((ConnectorObject)interactionObject).getIdentifier();
					if(fromObject!=null && toObject!=null)
					{
						// A connector matches whichever way its ends were dragged: A to B or B to
						// A.
						if((((ConnectorObject)interactionObject).fromObject.getIdentifier().equals(fromObjectIdentifier) &&((ConnectorObject)interactionObject).toObject.getIdentifier().equals(toObjectIdentifier))
								|| (((ConnectorObject)interactionObject).fromObject.getIdentifier().equals(toObjectIdentifier) &&((ConnectorObject)interactionObject).toObject.getIdentifier().equals(fromObjectIdentifier)))	
						{
							if(((ConnectorObject)interactionObject).isErrorLine==false)
							{
								Log.e("no", ""+((ConnectorObject)interactionObject).getIdentifier());
								answerObject = (ConnectorObject) interactionObject;
							}
							// The scan stops at the first match, even if that match is an error
							// line, which leaves answerObject null and makes the answer wrong.
							break;
						}
					}
				}
			}
		}
		boolean isCorrect = false;
		if(answerObject!=null)
		{
			// Connectors with a positive order index must be drawn in sequence: the match has to
			// be the object at orderCorrectCount in the slice.
			if(answerObject.getOrderIndex()>0)
			{
				if(examProcedureSlice.getObjectAtOrder(examProcedureSlice.orderCorrectCount).equals(answerObject) && isCorrect(answerObject))
				{
					isCorrect = true;
				}
			}
			else
			{
				if(isCorrect(answerObject))
				{
					isCorrect = true;
				}
			}
		}
		if(isCorrect)
		{
			// A connector already marked correct returns true without marking it or notifying the
			// slice again.
			if(answerObject.getCorrect())
				return true;
			else
			{
				if(GroupExamHandle.getIsExam())
					GroupExamHandle.bindGroupList(Main.controller.CurrentSlice,examProcedureSlice.interactionObjectGroupList,fromObjectIdentifier);

				// These calls are reached only when answerObject is non-null, which needs both
				// endpoints set, so neither is null here.
				fromObject.setCorrect(true);
				toObject.setCorrect(true);
				answerObject.setCorrect(true);
				examProcedureSlice.correct(answerObject.identifier,2);
				return true;
			}
		}
		else
		{
			// 答錯
			examProcedureSlice.error(originalIdentify);
			return false;
		}
	}
	
	public boolean verifyOperationByPicInterObj()
	{
		examProcedureSlice.hideHint();
		String fromObjectIdentifier = "";
		String toObjectIdentifier = "";
		if(fromObject!=null)
			fromObjectIdentifier = fromObject.getIdentifier();
		if(toObject!=null)
			toObjectIdentifier = toObject.getIdentifier();

		// For endpoints "A" and "B" the message is "VERIFY:A;B"; with no end object it becomes
		// "VERIFY:A;". It is sent before any check, whatever the result.
		String action="VERIFY:"+fromObjectIdentifier+";"+toObjectIdentifier;

		//通知對岸
		examProcedureSlice.sendBookSyncMessage(action);

		if(fromObject!=null && toObject!=null)
		{
			ConnectorObject answerObject = null;
			if(fromObject!=null && toObject!=null && examProcedureSlice.interactionObjectList!=null)
			{
				for(InteractionObject interactionObject: examProcedureSlice.interactionObjectList)
				{
					if(interactionObject.getFormatterType().equals("Wellero.AddIns.Whiteboard.ConnectorObjectFormatter"))
					{
						// 檢驗回答部分相對連接的物件或是答對的線
						if((((ConnectorObject)interactionObject).getFrom().equals(fromObjectIdentifier) &&((ConnectorObject)interactionObject).getTo().equals(toObjectIdentifier))
								|| (((ConnectorObject)interactionObject).getFrom().equals(toObjectIdentifier) &&((ConnectorObject)interactionObject).getTo().equals(fromObjectIdentifier)))
						{
							if(((ConnectorObject)interactionObject).isErrorLine==false)
							{
								answerObject = (ConnectorObject) interactionObject;
							}
							break;
						}
					}
				}
			}
			boolean isCorrect = false;
			if(answerObject!=null)
			{
				if(answerObject.getOrderIndex()>0)
				{
					if(examProcedureSlice.getObjectAtOrder(examProcedureSlice.orderCorrectCount).equals(answerObject) && isCorrect(answerObject))
					{
						isCorrect = true;
					}
				}
				else
				{
					if(isCorrect(answerObject))
					{
						isCorrect = true;
					}
				}
			}
			if(isCorrect)
			{
				if(GroupExamHandle.getIsExam())
				{
					GroupExamHandle.bindGroupList(Main.controller.CurrentSlice,examProcedureSlice.interactionObjectGroupList,fromObjectIdentifier);
				}
				fromObject.setCorrect(true);
				toObject.setCorrect(true);
				// After marking, the dragged object is moved onto its target; a wrong answer
				// instead puts it back where it started.
				answerObject.setCorrect(true,true);
				examProcedureSlice.correct(answerObject.identifier,2);
				
				// Put to target position
				fromObject.putToTargetPosition(toObject,true);

				return true;
			}
			else
			{
				// 答錯
				fromObject.restorePosition();

				return false;
			}
		}
		else
		{
			// With no end object the drag is rejected and the start object, if any, returns to its
			// place.
			if(fromObject!=null)
				fromObject.restorePosition();

			return false;
		}
	}
	

	/**
	 * Callers pass only connectors already matched in either order, so for a bidirectional
	 * connector this is true, and for a unidirectional one it is true only when the drag went from
	 * its from end to its to end.
	 */
	public boolean isCorrect(ConnectorObject answerObject)
	{
        if(answerObject.unidirectional)
            return answerObject.fromObject.identifier.equals(fromObject.getIdentifier())&&answerObject.toObject.getIdentifier().equals(toObject.getIdentifier());
        else
            return (answerObject.fromObject.getIdentifier().equals(fromObject.getIdentifier())&&answerObject.toObject.getIdentifier().equals(toObject.getIdentifier()))
            || (answerObject.fromObject.getIdentifier().equals(toObject.getIdentifier())&&answerObject.toObject.getIdentifier().equals(fromObject.getIdentifier()));
	}
}
