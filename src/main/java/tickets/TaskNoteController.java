package tickets;

import com.uvc.ClientSession;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.ContactInfoData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleActionComponentLinkInterface.ItemType;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.module.SaveRunnable;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.WindowInterface;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.BasePanel;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.MenuItem;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.Separator;
import com.uvc.ui.ToolbarItem;
import com.uvc.ui.buttons.ButtonStyle;
import com.uvc.ui.buttons.ToolbarButton;
import com.uvc.ui.support.IconLoader;
import com.uvc.ui.support.ImageScaler;
import com.uvc.ui.support.WindowPositionStore;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import shared.EventRegistry;
import shared.FocusTracker;
import shared.LinkCodes;
import shared.cache.CacheInvalidator;
import shared.items.ContactLinks;
import shared.items.FieldValue;
import shared.items.ItemHandler;
import shared.items.ListItem;
import shared.items.ModuleState;
import tickets.cache.TaskCache;
import app.tasks.Task;
import app.task.print.TaskDetailPrintPanel;
import app.task.print.TaskPrintPanel;

// Task module: keeps the shown users and group folders up to date, opens, deletes and prints
// task items, and supplies the link menu and toolbar entries and the dashboard and panel hooks.
public final class TaskNoteController extends AbstractPanelPluggableModule implements
		ItemHandler, ModuleActionComponentInterface, ModuleActionComponentLinkInterface,
		ModuleCacheInterface, ModuleItemHandlerInterface, ActionListener, KeyListener {
	
	GlobalPoolInterface pool;
	ClientSession session;
	
	TaskPanel toolbarInterface;
	
	private DashboardTaskView dashPanel;
	EventRegistry viewModeButtons;

	private TaskModulePanel panel;
	private final Object dataLock = new Object();
	private UserInfoData[] cachedUsers = new UserInfoData[0];
	GroupFolderData[] groupFolders;
	
	private WindowPositionStore rememberPosition = new WindowPositionStore(
			"TaskFramePos", false);
	
	PreferenceProperties properties;
	private PreferenceProperties moduleProperties;
	
    private TaskDataCache localCaching;
    private Calendar currentCalendar = Calendar.getInstance();

    private FocusTracker focusOwner;
    
    private AbstractButton focusTimerComponent;

    MenuItem copyItem;
    private ArrayMap cacheEntries = new ArrayMap();
    private String mycodes = "";
    private ArrayMap handlerMap = new ArrayMap();

    /**
     * Replaces the shown users and group folders with the given lists and, when the set of users
     * changed, reports the combined user codes to the server and drops cached tasks of users that
     * are new.
     */
    private void updateUsers(List userList, List groupList, boolean setupScreen) {
        if(setupScreen) {
            resetSearchStates(true);
        }
        // Snapshot of the previous array, taken before it is replaced, so users added by this call
        // can be found later.
        UserInfoData[] oldUsers = (cachedUsers != null) ?cachedUsers :new UserInfoData[0];
        
        // Collects every user from each cached module state plus the new users, without
        // duplicates, so the server list covers users still held in a cache state, not only the
        // current selection.
        ArrayList olduserList = new ArrayList();
        Iterator index = cacheEntries.values().iterator();
        while(index.hasNext()) {
            ModuleState nextCache = (ModuleState)index.next();
            if(nextCache.userList == null) {
                continue;
            }
            for(int i=0; i<nextCache.userList.length; i++) {
                UserInfoData info = nextCache.userList[i];
                if(!olduserList.contains(info)) {
                    olduserList.add(info);
                }
            }
        }
        
        // Both arrays are swapped under the lock so readers never see users from one update and
        // group folders from another.
        synchronized (dataLock) {
            cachedUsers = (UserInfoData[]) userList.toArray(new UserInfoData[userList.size()]);
            groupFolders = (GroupFolderData[]) groupList.toArray(new GroupFolderData[groupList.size()]);
            for(int i=0; i<cachedUsers.length; i++) {
                UserInfoData user = cachedUsers[i];
                if(!olduserList.contains(user)) {
                    olduserList.add(user);
                }
            }
        }
        
 
        UserInfoData[] array = (UserInfoData[])olduserList.toArray(new UserInfoData[olduserList.size()]);
       
        // Comma separated user codes in list order, e.g. users 7 and 12 give "7,12"; a different
        // order gives a different string and so a new server call.
        StringBuilder sbCodes = new StringBuilder();
        for(int i=0; i<array.length; i++) {
            if(i>0) {
                sbCodes.append(',');
            }
            sbCodes.append(array[i].getUserCode());
        }
        // The server is only called when the code string differs from the last one sent, and never
        // while working offline; mycodes is still updated offline, so that change is not sent
        // later unless the string changes again.
        if(!mycodes.equals(sbCodes.toString())) {
            mycodes = sbCodes.toString();
            if(!pool.isWorkingOffline()) {
                RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UpdateActiveModuleUsers_470", 2, null);
                proc.setShowWarningMessage(false);
                proc.setParamValue(0, (short)2);
                proc.setParamValue(1, mycodes);
                proc.executeSql(2);
                proc.close();
            }
        }
        
        // Runs on every call, even when the code string is unchanged.
        localCaching.removeUnknownUsers(array);
        
        // Users are compared by reference, so a user object rebuilt with the same code counts as
        // new and has its cached tasks cleared and invalidated.
        if(pool.isLocalCachingEnabled()) {
            for(int i=0; i<cachedUsers.length; i++) {
                UserInfoData newUser = cachedUsers[i];
                boolean contains = false;
                for(int j=0; j<oldUsers.length; j++) {
                    if(newUser == oldUsers[j]) {
                        contains = true;
                        break;
                    }
                }
                if(!contains) {
                    TaskCache.clearUserTasks(this.pool, newUser.getUserCode(), true);
                    CacheInvalidator.invalidate(this.pool, newUser.getUserCode(), 2);
                }
            }
        }
    }

	@Override
	public boolean openItem(ModuleItemData moduleItem, boolean isReadOnly, SaveRunnable saveRunnable) {
		UserInfoData owner = findUser(moduleItem.getRecipientUserCode());
		int accessType = (owner != null) ?owner.getAccessType() :0;
		// Own tasks get access type 130 regardless of the lookup; otherwise a task in a group
		// folder takes its access from that folder, and 0 when the folder is not found.
		if(moduleItem.getRecipientUserCode() == pool.getUserIDCode()) {
		    accessType = 130;
		}
		else if(moduleItem.getFolderCode()!=0) {
		    GroupFolderData groupFolder = findGroupFolder(moduleItem.getOwnerUserCode(), moduleItem.getFolderCode());
	        accessType = (groupFolder != null) ?groupFolder.getUserAccess() :0;
	    }
		
		
		TaskItem item = new TaskItem(moduleItem.getTableRefCode(), moduleItem.getOwnerUserCode(), accessType, moduleItem.getType(), moduleItem.getFolderCode());
		item.recipientCode = moduleItem.getRecipientUserCode();
		
		if(owner != null) {
		    // Cached tasks of a known user are cleared first when that user is not among the
		    // tracked user codes, so the detail window does not read stale cached data.
		    if(pool.isLocalCachingEnabled() && !containsUserCode(moduleItem.getRecipientUserCode(), true)) {
		        TaskCache.clearUserTasks(this.pool, item.getUserCode(), true);
	        }
		}
		openTaskDetail(item, (short) 0, moduleItem.getOwnerUserCode(), 0, null, null, false, true).setSaveRunnable(saveRunnable);
		return true;
	}

	@Override
	public boolean deleteItems(ModuleItemData[] moduleItemArray, Runnable runnable) {
		TaskItem[] items = new TaskItem[moduleItemArray.length];
		boolean res = false;
		for(int i=0; i<moduleItemArray.length; i++) {
			UserInfoData owner = findUser(moduleItemArray[i].getRecipientUserCode());
			if(owner != null) {
				Task task = new Task(this.session);
				task.loadTask(
						moduleItemArray[i].getType(), 
						moduleItemArray[i].getTableRefCode(), 
						moduleItemArray[i].getRecipientUserCode(), 
						moduleItemArray[i].getFolderCode());
				if(task.data.code!=0) {
					items[i] = new TaskItem(task, owner.getAccessType());
					res = true;
				}
			}
		}
		deleteItems2(items);
		return res;
	}

    public PluggablePanelInterface[] getItemPrintingPreferencePanels(
            ModuleItemData[] moduleItemArray) {
        UserInfoData owner = findUser(moduleItemArray[0].getRecipientUserCode());
        int accessType = (owner != null) ?owner.getAccessType() :0;
        
        
        TaskItem item = new TaskItem(moduleItemArray[0].getTableRefCode(), moduleItemArray[0].getOwnerUserCode(), accessType, moduleItemArray[0].getType(), moduleItemArray[0].getFolderCode());
        item.recipientCode = moduleItemArray[0].getRecipientUserCode();

        PluggablePanelInterface[] result = new PluggablePanelInterface[2];
        
        // A fresh, empty Properties object is shared by both print panels rather than using stored
        // preferences.
        Properties localCaching = new Properties();
        result[0] = new TaskPrintPanel(session, localCaching, getUsers(), null, this, 0, 0, new ListItem[]{ item }, true, false);
        result[1] = new TaskDetailPrintPanel(session, localCaching, getUsers(), null, this, 0, 0, new ListItem[]{ item }, true, null, true);
        return result;
    }

    @Override
	public boolean applyDateChange(ContactLinks linkedItem, Frame frame, Calendar dueDate, Calendar startDate, Calendar startCalendar, int flag) {
		if(!(linkedItem instanceof TaskItem)) {
			return false;
		}
		linkedItem.setStartDate(startDate.getTime());
		if(linkedItem.getDueDate() != null) {
			linkedItem.setDueDate(startCalendar.getTime());
		}
		Date d = null;
		if(dueDate != null ) {
			d = dueDate.getTime();
		}
		notifyItemHandlers(new ContactLinks[] { linkedItem }, d, false);
		return false;
	}

	@Override
	public boolean handleItems(ContactLinks[] items, Frame frame, int flag) {
	    if(items==null || items.length == 0) {
	        return false;
	    }
	    for(int i=0; i<items.length; i++) {
	        if(items[i] instanceof TaskItem) { //Ok for mixed item selection
	            runItemsInBackground(items, items[i].getUserCode(), flag, false, false);
                return true;
            }
	    }
	    return false;
	}

    @Override
    public boolean handleItemsWithFlag(ContactLinks[] items, Frame frame, int flag, int flag2) {
        if(items==null || items.length == 0) {
            return false;
        }
        for(ContactLinks item :items) {
            if(item instanceof TaskItem) { //Ok for mixed item selection
                runItemsInBackground(items, flag, flag2, false, true);
                return true;
            }
        }
        return false;
    }
	
    public boolean updateInPlaceItem(ModuleItemData moduleItem, String text, int flag) {
        Task task = new Task(this.session);
        task.loadTask(moduleItem.getType(), moduleItem.getTableRefCode(), moduleItem.getRecipientUserCode(), moduleItem.getFolderCode());
        if(task.data.code!=0) {
            handleItemsWithText(new TaskItem[]{new TaskItem(task, 2)}, text, flag, null);
            return true;
        }
        return false;
    }

	@Override
	public boolean handleItemsWithStrings(ContactLinks[] items, Frame frame, String[] s, int flag) {
		if(items==null || items.length == 0) {
			return false;
		}
		switch(flag) {
		case 0:
		case 1:
		case 3:
			if(!(items[0] instanceof TaskItem)) {
				return false;
			}
			dispatchItems(items, s, flag + 10, null);
			return true;
		}
		return false;
	}
	
	/**
     * Handles the given item if it is a task item.
     *        
     * @param linkedItem the item to handle
     * @param frame parent frame used for dialogs
     * @return True if the item is a task item, false if not
     */
	public boolean handleItem(ContactLinks linkedItem, Frame frame) {
		if(!(linkedItem instanceof TaskItem)) {
			return false;
		} 
		chooseCategories(new ContactLinks[] { linkedItem }, frame);
		return true;
	}

	/**
	 * Returns null for user code 0 and for codes not in the user list; the signed-in user maps to
	 * the own-tasks entry rather than a list entry.
	 */
	final UserInfoData findUser(int userCode) {
	    if(userCode == 0) {
	        return null;
	    }
		if(pool.getUserIDCode() == userCode) {
		    return getMyTasksUser();
		}
		for(UserInfoData user : (List<UserInfoData>) getUsers()) {
			if(user.getUserCode() == userCode) {
				return user;
			}
		}
		return null;
	}

	@Override
    public ModuleActionComponentData[] getModuleUILinkItems(
            ItemType itemType, Object windowOrComponent) {
        // For any item type other than menu, popup menu or toolbar the single slot stays null and
        // a null entry is still stored and returned.
        ModuleActionComponentData[] items = new ModuleActionComponentData[1];
        if(itemType == ItemType.MENU || itemType == ItemType.POPUPMENU) {
            MenuItem menuItem = new MenuItem(ActionFactory.createMenuAction("Resources/Task/LocaleInfo", "New_Task_for_Contact...", "NewContactLinkTaskAction", null));
            items[0] = new ModuleActionComponentData(ParentType.DEFAULT, -1, menuItem);
        }
        else if(itemType == ItemType.TOOLBAR) {
            ToolbarItem item = new ToolbarItem();
            item.setAction(ActionFactory.createToolbarAction("Resources/Task/LocaleInfo", "New_Task", "New_Task...", "NewContactLinkTaskAction", null));
            item.setIconName("Task/New");
            items[0] = new ModuleActionComponentData(ParentType.TOOLBARS, -1, item);
        }
        
        
        // Keeps the entries per window or component so updateModuleUILinkItems can enable them
        // later; releaseModuleUILinkItems must be called to drop them.
        handlerMap.put(windowOrComponent, items);
        return items;
    }
	
	public void releaseModuleUILinkItems(ItemType itemType, Object windowOrComponent) {
	    handlerMap.remove(windowOrComponent);
    }

    @Override
    public void moduleUILinkActionPerformed(ActionEvent event, int userCode, Object[] linkeditems, SaveRunnable runnable) {
        if(event.getActionCommand().equals("NewContactLinkTaskAction")) {
            
            // A user picked in the view overrides the passed user code.
            if(viewModeButtons.selectedUserCode!=0) {
                userCode = viewModeButtons.selectedUserCode;
            }
            
            UserInfoData user = findUser(userCode);
            // Falls back to the signed-in user when the target user is unknown or lacks access
            // value 2 in the low four bits, and collectUsers also finds no users for the code.
            if((user == null || (user.getAccessType()&15)!=2) && collectUsers(userCode, true, false, false).isEmpty()) {
                userCode = pool.getUserIDCode();
            }
            
            ContactInfoData[] contactLinks = null;
            Date[] startAndEndDate = null;
            ContactLinks[] note = null;
            if(linkeditems instanceof ContactInfoData[]) {
                contactLinks = (ContactInfoData[])linkeditems;
            }
            else if(linkeditems instanceof Date[]) {
                startAndEndDate = (Date[])linkeditems;
            }
            else if(linkeditems instanceof ContactLinks[] && linkeditems.length>0) {
                note = (ContactLinks[])linkeditems;
                contactLinks = LinkCodes.findContacts(note[0].getUserCode());
            }
            
            TaskDetailPanel2 panel = openTaskDetail(null, (short) 0,  userCode, 0, contactLinks, null, false, false);
            // Expects at least two dates: the first is the start and the second the due date.
            if(startAndEndDate != null) {
                panel.setStartAndDueDates(startAndEndDate[0], startAndEndDate[1]);
            }
            if(note!=null) {
                FieldValue fieldValue = note[0].getFieldValue(1);
                panel.setSubjectAndNotes(note[0].subject, (fieldValue!=null)?fieldValue.toString():"", null);
                panel.applyFieldValue(13, note[0].getNote());
            }
            panel.setSaveRunnable(runnable);

            
        }
    }

    @Override
    public void updateModuleUILinkItems(
            ItemType itemType, Object windowOrComponent, int userCode,
            Object[] linkedItems) {
        ModuleActionComponentData[] items = (ModuleActionComponentData[])handlerMap.get(windowOrComponent);
        if(items != null) {
            // Entries are enabled only while at least one item is linked; linkedItems must not be
            // null.
            items[0].getComponent().setEnabled(linkedItems.length>0);
        }
    }
	
	/** Adds the quick link buttons to the given panel */
    public void setupQuickLinks(JPanel p, int gap) {

        p.add(new Separator());
        BasePanel buttonPanel = new BasePanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(gap, 10, gap, 10));
        buttonPanel.setLayout(new GridLayout(0, 1, 0, gap));
        
        ToolbarButton newAction = new ToolbarButton(ButtonStyle.DEFAULT, 32);
        newAction.setAction(ActionFactory.createAction("Resources/Task/LocaleInfo", "Create_new_Task", "NewAction", this));
        newAction.setIconName("ToDo16");
        newAction.setHorizontalAlignment(SwingConstants.LEADING);
        buttonPanel.add(newAction);
        p.add(buttonPanel);
    }
	
	public void forwardComponentEvent(ComponentEvent e, boolean show) {
	    toolbarInterface.onShown(e, show);
    }
	
	/**
	 * After waking the date is compared by day of month only, so a full refresh runs on a new day;
	 * otherwise a showing panel just gets a shown event replayed.
	 */
	public void onWakeupFromSystray() {
        Calendar now = Calendar.getInstance();
        
	    if(now.get(Calendar.DATE) != currentCalendar.get(Calendar.DATE)) {
	        currentCalendar = now;
	        refreshScreen(RefreshType.NORMAL, null);
	    }
	    else if(isShowing()) {
    	    panel.componentShown(new ComponentEvent(panel, ComponentEvent.COMPONENT_SHOWN));
	    }
    }

	/**
     * @return False if an open task window does not allow closing, true otherwise
     */
    public boolean canCloseAndExit() {
        // Asks every open task window in turn and stops at the first that refuses to discard its
        // changes; each window's detail panel must be a TaskDetailPanel2.
        Iterator it = rememberPosition.getWindows().iterator();
        while(it.hasNext()) {
            WindowInterface closeableWindow = (WindowInterface) it.next();
            
            if (!((TaskDetailPanel2) closeableWindow.getDetailPanel()).confirmDiscardChanges()) {
                return false;
            }
        }
        return true;
    }
    
	//-------------------------------------------------------------------------
	//
	// ModuleDefintion Methods
	//
	//-------------------------------------------------------------------------

	public ModuleActionComponentInterface getModuleActionComponentsInterface() {
		return this;
	}

	public String getTitle(TitleAndIconType type) {
		return LocaleUtils.a("Resources/Task/LocaleInfo", "TaskModuleTitle");
	}

	public ImageIcon getModuleIcon(TitleAndIconType type) {
	    if(null==type) {
            return IconLoader.load("SmallTaskIcon");
        }
        switch (type) {
            case    TABVIEW: 
            case    MEDIUM: return IconLoader.load("TabViewTaskIcon");
            case    LARGE: 
            // Sizes are 1.5 times larger on high DPI screens: 48 instead of 32 and 42 instead of
            // 28.
            case    MINIVIEW: return ImageScaler.scale(IconLoader.load("SpecialViewTaskIcon"), (PopupUtils.isHighDpi()) ?48 :32, (PopupUtils.isHighDpi()) ?48 :32, true);
            case    DUALVIEW: return ImageScaler.scale(IconLoader.load("SpecialViewTaskIcon"), (PopupUtils.isHighDpi()) ?42 :28, (PopupUtils.isHighDpi()) ?42 :28, true);
            case    SPCIALVIEW: return IconLoader.load("SpecialViewTaskIcon");
            default: return IconLoader.load("SmallTaskIcon");
        }
	}

	public JPanel getPanel() {
		return panel;
	}

	public ComponentListener getPanelListener() {
		//The panel can well serve as its own listener
		return panel;
	}

	/**
	 * The dashboard view is created once on first activation and reused; when not activated null
	 * is returned and nothing is created.
	 */
	public JPanel[] getDashboardPanels(boolean activate) {
	    if(!activate) {
	        return null;
	    }
	    if (dashPanel == null) {
	        dashPanel = new DashboardTaskView(this, session);
        }
		return new JPanel[] { dashPanel };
	}

	public void onWorkingOfflineOnline(boolean working) {
	    if(working) {
	        panel.refreshScreen(RefreshType.RECONNECTNOTIFY, null);
	    }
	}
	
	@Override
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Enter in the tracked focus component starts a search and is consumed so it does not
        // reach other listeners.
        if(e.getSource()==focusOwner.getFocusComponent() && keyCode==KeyEvent.VK_ENTER) {
            runSearch(false);
            e.consume();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void keyReleased(KeyEvent e) {}
    
    void handleItemsWithText(ContactLinks[] items, String text, int flag, JPanel sender) { 
        String[] s = new String[items.length];
        for(int i=0; i<items.length; i++) {
            s[i] = text;
        }
        dispatchItems(items, s, flag, sender);
    }
    
    /**
     * Every registered item handler, this module included if it is one, sees the strings before
     * the field edit starts; empty input does nothing.
     */
    void dispatchItems(ContactLinks[] items, String[] s, int flag, JPanel sender) { 
        if(items.length == 0) {
            return;
        }
        for(ModuleItemHandlerInterface handler : session.getModuleItemHandlers(5)) {
            if(handler instanceof ItemHandler) { 
                ((ItemHandler)handler).handleItemsWithStrings(items, DialogUtils.getFrameForComponent(this), s, flag);
            }
        }
        new TaskFieldEdit(this, items, s, flag, sender, true).start();
    }
    
    void runItemsInBackground(ContactLinks[] items, int target, int flag, boolean editable, boolean show) { 
        if(items.length == 0) {
            return;
        }
        // The move or edit runs on the session thread pool so the caller does not wait for it.
        session.getThreadPool().invokeInBackground(new MoveEdit(this, items, target, flag, editable, show, true));
    }
    
}
