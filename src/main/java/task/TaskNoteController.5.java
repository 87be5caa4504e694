package task;

import shared.AccessEntry;
import shared.CategoryItem;
import shared.CategorySelector;
import shared.ColorSettingsHelper;
import shared.EventRegistry;
import shared.FolderTreeUtils;
import shared.SavedViewType;
import shared.SearchCriteria;
import shared.panel.TaskPanelInterface;

import com.uvc.ClientSession;
import com.uvc.CompletionLatch;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.CategoryData;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface.UserInfoType;
import com.uvc.ui.ListComboModel;
import com.uvc.ui.MenuItem;
import com.uvc.ui.SeparatorComboBox;
import com.uvc.ui.tree.CheckNode;
import com.uvc.ui.util.IconLoader;
import com.uvc.ui.util.WindowPosition;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import navigation.FolderNavigator;

public final class TaskNoteController extends AbstractPanelPluggableModule
      implements TaskPanelInterface, ModuleActionComponentInterface,
      ModuleActionComponentLinkInterface, ModuleCacheInterface,
      ModuleItemHandlerInterface,
      ActionListener, KeyListener {

   GlobalPoolInterface globalPool;
   private Frame frame;
   ClientSession moduleHost;
   TaskPanel eventForwarder;
   EventRegistry dataService;
   UserInfoData currentUser;
   private TaskModulePanel contentPanel;
   private TaskFolderTree folderTree;
   List taskList;
   private final Object lock = new Object();
   GroupFolderData[] folderData;
   GroupFolderData[] sharedFolders;
   private GroupFolderData[] allFolders;
   private CategoryData[] categories;
   private SearchCriteria[] savedSearches = new SearchCriteria[0];
   private WindowPosition framePosition = new WindowPosition("TaskFramePos", false);
   boolean ready = false;
   PreferenceProperties preferences;
   private PreferenceProperties folderPreferences;
   private int categoryIndex = 0;
   private TaskColumnSet userSelectionSink;
   private SeparatorComboBox savedSearchCombo;
   private AbstractButton secondViewButton;
   private boolean foldersDirty = false;
   static final int DEFAULT_MODE = 1;
   MenuItem menuItem;
   private CategorySelector categoryButton;
   private CompletionLatch loader = new CompletionLatch();
   private UserInfoData myTasksUser = null;
   private AccessEntry[] userAccessList;
   private AccessEntry[] projectAccessList;
   JComboBox categoryCombo;

   /**
    * Double-checked lazy init: the list is built once under the lock, and the unsynchronized read
    * afterwards reuses it. The inner check stops a second thread that waited on the lock from
    * rebuilding it.
    */
   public List getUsers() {
      if (this.taskList == null) {
         synchronized(this.lock) {
            if (this.taskList == null) {
               return this.buildUserList();
            }
         }
      }

      return this.taskList;
   }

   /**
    * Lazily creates the "My Tasks" pseudo-user for the signed-in account. It is created once and
    * reused, so icon and colour changes made to it later persist.
    */
   public UserInfoData getMyTasksUser() {
      if (this.myTasksUser == null) {
         this.myTasksUser = new UserInfoData(0, this.globalPool.getUserIDCode(), LocaleUtils.getString("Resources/Task/LocaleInfo", "My_Tasks"), this.dataService.firstName + ' ' + this.dataService.lastName, this.dataService.loginName, null, 0, "", 2, 0);
      }

      return this.myTasksUser;
   }

   /**
    * Linear search of the default folders collected by buildUserList. Returns null when no folder
    * matches both user code and record type. allFolders must already be built, or this throws.
    */
   public GroupFolderData findFolder(int userCode, RecordType recordType) {
      for (int i = 0; i < this.allFolders.length; ++i) {
         if (this.allFolders[i].getUserCode() == userCode && this.allFolders[i].getRecordType() == recordType) {
            return this.allFolders[i];
         }
      }

      return null;
   }

   /**
    * Removes, in place, every folder whose owner is neither the signed-in user nor a user in
    * userList. This keeps folders of users no longer on the access list out of the tree.
    */
   private void filterFolders(ArrayList userList, ArrayList folders) {
      Iterator it = folders.iterator();

      while (it.hasNext()) {
         GroupFolderData folder = (GroupFolderData) it.next();
         boolean found = false;
         if (folder.getUserCode() == this.globalPool.getUserIDCode()) {
            found = true;
         } else {
            Iterator userIt = userList.iterator();

            while (userIt.hasNext()) {
               UserInfoData user = (UserInfoData) userIt.next();
               if (folder.getUserCode() == user.getUserCode()) {
                  found = true;
                  break;
               }
            }
         }

         if (!found) {
            it.remove();
         }
      }
   }

   /**
    * The signed-in user always gets access type 2 for their own data. Other users are looked up in
    * the cached list for the thread: 5 uses the project list, anything else the user list. If that
    * list has not been loaded yet, the data service is asked instead. A user not found in a loaded
    * list gets access type 0.
    */
   AccessEntry getAccessEntry(int threadCode, int userCode) {
      if (userCode == this.globalPool.getUserIDCode()) {
         return new AccessEntry(userCode, 2, null);
      } else {
         AccessEntry[] accessList = this.userAccessList;
         if (threadCode == 5) {
            accessList = this.projectAccessList;
         }

         if (accessList == null) {
            return this.dataService.getAccessEntry(threadCode, userCode, true);
         } else {
            for (int i = 0; i < accessList.length; ++i) {
               if (accessList[i].userCode == userCode) {
                  return accessList[i];
               }
            }

            return new AccessEntry(userCode, 0, null);
         }
      }
   }

   /**
    * Checks private folders, or shared folders for PROJECT. Returns false while the folder arrays
    * are still unset, before the first build.
    */
   boolean hasFolders(RecordType type, int userCode) {
      GroupFolderData[] folders = this.folderData;
      if (type == RecordType.PROJECT) {
         folders = this.sharedFolders;
      }

      if (folders == null) {
         return false;
      } else {
         for (GroupFolderData folder : folders) {
            if (folder.getUserCode() == userCode) {
               return true;
            }
         }

         return false;
      }
   }

   CategoryData[] getCategories() {
      return this.categories;
   }

   /**
    * Builds the user list, the folder arrays and the saved views in one pass under the lock. It
    * also pushes the result to the category button, cache handlers, column set and event
    * forwarder. It returns the new list and also stores it in taskList.
    */
   ArrayList buildUserList() {
      synchronized(this.lock) {
         this.categories = this.moduleHost.getUserPreferenceData().getCategoryData(ViewType.TASK);
         if (this.categoryButton != null) {
            this.categoryButton.setCategories(this.categories);
         }

         this.savedSearches = this.dataService.getSavedViews(SavedViewType.TASK);
         final ArrayList privateFolders = new ArrayList();
         final ArrayList sharedFolders = new ArrayList();
         final ArrayList furtherFolders = new ArrayList();
         ArrayList user = new ArrayList();
         // The latch starts released, so the await below returns at once for non-subscribed users.
         // Only the subscribed branch closes it for the background load.
         this.loader.setReleased(true);
         boolean subscribedUser = this.dataService.isSubscribedUser("GOLD1", false, null, null);
         boolean subscribedUser2 = subscribedUser;
         if (subscribedUser) {
            // Group folders are loaded in the background; the latch is released when done
            this.loader.setReleased(false);
            // The background task fills the two lists, but nothing reads them until loader.await.
            // Copies are added, so the icon and colour changes below do not touch the service's
            // own objects.
            this.moduleHost.getThreadPool().invokeInBackground(() -> {
               for (GroupFolderData folder : TaskNoteController.this.dataService.getGroupFolderData(RecordType.TASK, false)) {
                  privateFolders.add(new GroupFolderData(folder));
               }

               for (GroupFolderData folder : TaskNoteController.this.dataService.getGroupFolderData(RecordType.PROJECT, false)) {
                  sharedFolders.add(new GroupFolderData(folder));
               }

               TaskNoteController.this.loader.release();
            });
         }

         ImageIcon privateFullAccessIcon = IconLoader.getIcon("TaskFullAccess");
         ImageIcon privateReadOnlyAccessIcon = IconLoader.getIcon("TaskReadOnlyAccess");
         ImageIcon sharedFullAccessIcon = IconLoader.getIcon("ProjectFullAccess");
         ImageIcon sharedReadOnlyAccessIcon = IconLoader.getIcon("ProjectReadOnlyAccess");
         UserInfoData[] messengerUsers = this.moduleHost.getMessengerModule().getUserInfoData(UserInfoType.UVCLIST);
         this.userAccessList = this.dataService.getAccessList(2);
         this.projectAccessList = null;

         // Only users who appear both in the access list and in the messenger list are taken.
         // Without a subscription, each such user's access type is forced to 0. Default folders
         // are added only when the low four access bits are nonzero.
         for (AccessEntry userAccess : this.userAccessList) {
            for (UserInfoData muser : messengerUsers) {
               if (muser.getUserCode() == userAccess.userCode) {
                  if (!subscribedUser2) {
                     muser.setAccessType(0);
                  } else {
                     muser.setAccessType(userAccess.accessType);
                  }

                  user.add(muser);
                  if ((muser.getAccessType() & 15) > 0) {
                     furtherFolders.add(this.dataService.getDefaultFolder(RecordType.ASSIGNEDTASK, muser.getUserCode(), userAccess.accessType));
                     furtherFolders.add(this.dataService.getDefaultFolder(RecordType.TASK, muser.getUserCode(), userAccess.accessType));
                  }
                  break;
               }
            }
         }

         // Project access is read only with a subscription. Users granted only project access are
         // added with access type 0, so they get project folders but no private task folders.
         if (subscribedUser) {
            this.projectAccessList = this.dataService.getAccessList(5);

            for (int i = 0; i < this.projectAccessList.length; ++i) {
               AccessEntry userAccess = this.projectAccessList[i];

               for (UserInfoData muser : messengerUsers) {
                  if (muser.getUserCode() == userAccess.userCode) {
                     if (!user.contains(muser)) {
                        muser.setAccessType(0);
                        user.add(muser);
                     }

                     if ((userAccess.accessType & 15) > 0) {
                        furtherFolders.add(this.dataService.getDefaultFolder(RecordType.PROJECT, muser.getUserCode(), userAccess.accessType));
                     }
                     break;
                  }
               }
            }
         }

         // Sorting happens before My Tasks is inserted, so My Tasks always stays first. The
         // inserts at index 0 put its folders first in this order: assigned, task, then project at
         // 1 for subscribers.
         Collections.sort(user);
         UserInfoData myTasks = this.getMyTasksUser();
         user.add(0, myTasks);
         myTasks.setIcon(privateFullAccessIcon);
         // Access 130 is used for the signed-in user's own default folders. Its low four bits are
         // 2, so the full-access icon is chosen below.
         GroupFolderData MyTasks = this.dataService.getDefaultFolder(RecordType.TASK, myTasks.getUserCode(), 130);
         furtherFolders.add(0, MyTasks);
         furtherFolders.add(0, this.dataService.getDefaultFolder(RecordType.ASSIGNEDTASK, myTasks.getUserCode(), 130));
         if (subscribedUser) {
            furtherFolders.add(1, this.dataService.getDefaultFolder(RecordType.PROJECT, myTasks.getUserCode(), 130));
         }

         UserColorsAndSettingsData[] colorsAndSettings = this.dataService.getUserColorsAndSettingsData(2);
         // Waits for the background folder load started above
         this.loader.await(45000);
         this.filterFolders(user, privateFolders);
         this.filterFolders(user, sharedFolders);
         this.folderData = (GroupFolderData[])privateFolders.toArray(new GroupFolderData[privateFolders.size()]);
         this.sharedFolders = (GroupFolderData[])sharedFolders.toArray(new GroupFolderData[sharedFolders.size()]);
         this.allFolders = (GroupFolderData[])furtherFolders.toArray(new GroupFolderData[furtherFolders.size()]);
         this.taskList = user;
         int i = 0;

         for (Iterator userIt = user.iterator(); userIt.hasNext(); ++i) {
            UserInfoData muser = (UserInfoData)userIt.next();
            ColorSettingsHelper.apply(muser, colorsAndSettings);
         }

         ArrayList allFoldersRaw = new ArrayList(privateFolders);
         allFoldersRaw.addAll(sharedFolders);
         allFoldersRaw.addAll(furtherFolders);
         Iterator folderIt = allFoldersRaw.iterator();

         GroupFolderData folder3;
         while(folderIt.hasNext()) {
            folder3 = (GroupFolderData)folderIt.next();
            // Only the low four access bits choose the icon: 2 means full access and 1 means
            // read-only. Other values keep the folder's existing icon, but colours are still
            // applied.
            if ((folder3.getUserAccess() & 15) == 2) {
               if (folder3.getRecordType() == RecordType.PROJECT) {
                  folder3.setIcon(sharedFullAccessIcon);
               } else {
                  folder3.setIcon(privateFullAccessIcon);
               }
            } else if ((folder3.getUserAccess() & 15) == 1) {
               if (folder3.getRecordType() == RecordType.PROJECT) {
                  folder3.setIcon(sharedReadOnlyAccessIcon);
               } else {
                  folder3.setIcon(privateReadOnlyAccessIcon);
               }
            }

            folder3.applyColorSettingsToFolder(colorsAndSettings);
         }

         ArrayList folders = new ArrayList();
         new ArrayList();
         ArrayList checkedUsers = new ArrayList();
         GroupFolderData[] checkedFoldersRaw = FolderTreeUtils.loadCheckedFolders(MyTasks, allFoldersRaw, this.preferences, "SelectedTaskFoldersV2");

         // Other users' checked folders count only with a subscription. Folder owners go to the
         // update list, and project-folder owners also go to checkedUsers for the cache handlers.
         for (GroupFolderData folder : checkedFoldersRaw) {
            if (folder.getUserCode() == this.globalPool.getUserIDCode() || subscribedUser2) {
               addUserByCode(folders, user, folder.getUserCode());
               if (folder.getRecordType() == RecordType.PROJECT) {
                  addUserByCode(checkedUsers, user, folder.getUserCode());
               }
            }
         }

         this.updateUsers(folders, Arrays.asList(checkedFoldersRaw), true);

         for (ModuleItemHandlerInterface handler : this.moduleHost.getModuleItemHandlers(5)) {
            if (handler instanceof ModuleCacheInterface) {
               UserInfoData[] checkedUsersRaw = new UserInfoData[checkedUsers.size()];
               checkedUsers.toArray(checkedUsersRaw);
               ((ModuleCacheInterface)handler).setModuleSelectedUsers(ModuleType.TASK, checkedUsersRaw, checkedFoldersRaw);
            }
         }

         this.userSelectionSink.setUsers((UserInfoData[])user.toArray(new UserInfoData[user.size()]));
         this.eventForwarder.setSelectedUsers(user);
         return user;
      }
   }

   /**
    * Adds the user from ulist with the given code to users once. Codes not found in ulist are
    * ignored, and duplicates are never added.
    */
   static void addUserByCode(ArrayList users, List ulist, int usercode) {
      Iterator it = ulist.iterator();

      while(it.hasNext()) {
         UserInfoData user = (UserInfoData)it.next();
         if (usercode == user.getUserCode()) {
            if (!users.contains(user)) {
               users.add(user);
            }
            break;
         }
      }

   }

   /**
    * Recreates the whole folder tree from the cached arrays. ready stays true during the rebuild
    * and is reset before the selection is restored.
    */
   void rebuildTree() {
      this.ready = true;
      ArrayList allFoldersRaw = new ArrayList();
      allFoldersRaw.addAll(Arrays.asList(this.allFolders));
      allFoldersRaw.addAll(Arrays.asList(this.folderData));
      allFoldersRaw.addAll(Arrays.asList(this.sharedFolders));
      GroupFolderData myTasks = this.findFolder(this.globalPool.getUserIDCode(), RecordType.TASK);
      GroupFolderData[] checkedFoldersRaw = FolderTreeUtils.loadCheckedFolders(myTasks, allFoldersRaw, this.preferences, "SelectedTaskFoldersV2");
      UserInfoData[] users = new UserInfoData[this.getUsers().size()];
      this.getUsers().toArray(users);
      CheckNode rootNode = this.folderTree.getRootNode();
      rootNode.removeAllChildren();
      CheckNode root = rootNode;

      for (UserInfoData user : users) {
         CheckNode userNode = new CheckNode(user, user.getColor(), user.getTextColor(), user.getIcon());
         userNode.setTopLevel(true);
         Color folderBgColor = null;
         // Offline, users without locally stored tasks are shown greyed out
         if (this.globalPool.isWorkingOffline()) {
            try {
               this.globalPool.getLocalDatabaseManager().getTableManager().initializeTables(new String[]{"Task"});
               if (!this.globalPool.getLocalDatabaseManager().getTableManager().isUserCodeInTable(user.getUserCode(), "Task")) {
                  folderBgColor = Color.LIGHT_GRAY;
               }
            } catch (Throwable ignored) {
            }
         }

         userNode.setTextColor(folderBgColor);
         CheckNode projectTaskNode = new CheckNode(LocaleUtils.getString("Resources/LocaleInfo", "Project_Tasks"), (Color)null, folderBgColor, new ImageIcon(this.getClass().getResource("/Icons/Project16.png")));
         projectTaskNode.setNodeType(12);
         ArrayList leaves = new ArrayList();
         ArrayList nodes = new ArrayList();

         for (GroupFolderData folder : this.allFolders) {
            if (folder.getUserCode() == user.getUserCode()) {
               CheckNode featureNode = null;
               if (folder.getRecordType() == RecordType.ASSIGNEDTASK) {
                  featureNode = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
                  userNode.add(featureNode);
               } else if (folder.getRecordType() == RecordType.TASK) {
                  featureNode = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
                  userNode.add(featureNode);
               } else if (folder.getRecordType() == RecordType.PROJECT) {
                  featureNode = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
                  projectTaskNode.add(featureNode);
               }

               if (featureNode != null) {
                  featureNode.setNodeType(0);
                  nodes.add(featureNode);
               }
            }
         }

         for (GroupFolderData folder : this.folderData) {
            // Folder code 0 marks a default folder that is already added from allFolders, so it is
            // skipped here to avoid a duplicate node. Root-level folders hang directly under their
            // section. Nested ones are attached after all nodes exist, because a parent may come
            // later in the array.
            if (folder.getFolderCode() != 0 && folder.getUserCode() == user.getUserCode()) {
               CheckNode node = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
               node.setNodeType(0);
               nodes.add(node);
               if (folder.getParentCode() == 0) {
                  userNode.add(node);
               } else {
                  leaves.add(node);
               }
            }
         }

         for (GroupFolderData folder : this.sharedFolders) {
            if (folder.getFolderCode() != 0 && folder.getUserCode() == user.getUserCode()) {
               CheckNode node = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
               node.setNodeType(0);
               nodes.add(node);
               if (folder.getParentCode() == 0) {
                  projectTaskNode.add(node);
               } else {
                  leaves.add(node);
               }
            }
         }

         Iterator it = leaves.iterator();

         while(it.hasNext()) {
            CheckNode folderNode = (CheckNode)it.next();
            FolderTreeUtils.attachToParent(folderNode, nodes, userNode, userNode, projectTaskNode);
         }

         it = nodes.iterator();

         while(it.hasNext()) {
            CheckNode folderNode = (CheckNode)it.next();
            if (FolderTreeUtils.containsFolder(checkedFoldersRaw, (GroupFolderData)folderNode.getUserObject())) {
               folderNode.setChecked(true);
            }
         }

         CheckNode.sortChildren(userNode);
         // The project section is added only when it has children, and a user node with no folders
         // is left out of the tree.
         if (!projectTaskNode.isLeaf()) {
            CheckNode.sortChildren(projectTaskNode);
            userNode.add(projectTaskNode);
         }

         if (!userNode.isLeaf()) {
            rootNode.add(userNode);
         }
      }

      this.folderTree.setModel(new DefaultTreeModel(root));
      this.folderTree.restoreState(this.preferences, "");
      ArrayList categoryItems = new ArrayList(this.categories.length + 1);
      categoryItems.add(LocaleUtils.getString("Resources/LocaleInfo", "All"));

      for(int i = 0; i < this.categories.length; ++i) {
         categoryItems.add(new CategoryItem(this.categories[i], 14));
      }

      this.categoryCombo.setModel(new ListComboModel(categoryItems));
      // A saved category index past the new list resets to 0 ("All") without changing the combo
      // selection.
      if (this.categoryIndex < categoryItems.size()) {
         this.categoryCombo.setSelectedIndex(this.categoryIndex);
      } else {
         this.categoryIndex = 0;
      }

      // The capacity of +3 covers the Default entry, the separator and the Customize entry.
      ArrayList searchList = new ArrayList(this.savedSearches.length + 3);
      searchList.add(LocaleUtils.getString("Resources/LocaleInfo", "Default"));
      searchList.addAll(Arrays.asList(this.savedSearches));
      searchList.add("SEPARATOR");
      searchList.add(LocaleUtils.getString("Resources/LocaleInfo", "Customize_Views..."));
      this.savedSearchCombo.setModel(new ListComboModel(searchList));
      this.savedSearchCombo.setSelectedIndex(0);
      this.ready = false;
      if (this.restoreTreeSelection(false, false)) {
         this.refreshScreen(RefreshType.NORMAL, (Object)null);
      }

   }

   /**
    * Returns false when it sets a check itself and fires "CheckActionEvent", so the caller does
    * not refresh a second time. Returns true when the caller should refresh.
    */
   final boolean restoreTreeSelection(boolean newItem, boolean onUserSelected) {
      CheckNode currentFolderNode = (CheckNode)this.folderTree.getLastSelectedPathComponent();

      // Walk up from the selection to the user node that contains it
      CheckNode selectedAfterCheck;
      for(selectedAfterCheck = currentFolderNode; selectedAfterCheck != null && !(selectedAfterCheck.getUserObject() instanceof UserInfoData); selectedAfterCheck = (CheckNode)selectedAfterCheck.getParent()) {
      }

      if (onUserSelected) {
         this.folderTree.setCheckedAll(this.folderTree.getRootNode(), false);
         if (!newItem && currentFolderNode != null) {
            currentFolderNode.setChecked(true);
            this.folderTree.repaint();
         }
      }

      UserInfoData checkedUser = null;
      CheckNode root = this.folderTree.getRootNode();
      Enumeration children = root.children();

      while(children.hasMoreElements()) {
         CheckNode userNode = (CheckNode)children.nextElement();
         if (userNode.getUserObject() instanceof UserInfoData) {
            UserInfoData user = (UserInfoData)userNode.getUserObject();
            // The first checked user wins. For a new item with no user checked before it, the
            // signed-in user's node is checked and selected.
            if (userNode.isChecked() && checkedUser == null) {
               checkedUser = user;
            } else if (newItem && !userNode.isChecked() && user.getUserCode() == this.currentUser.getUserCode()) {
               userNode.setChecked(true);
               this.folderTree.setSelectionPath(new TreePath(userNode.getPath()));
               this.folderTree.firePropertyChange("CheckActionEvent", false, true);
               this.folderTree.repaint();
               return false;
            }
         }
      }

      // foldersDirty is cleared at the first folder node found, so a pending navigation target is
      // matched during one pass only. The pending folder is consumed once it has been selected.
      if (this.foldersDirty) {
         Enumeration enumer = root.depthFirstEnumeration();

         while(enumer.hasMoreElements()) {
            CheckNode node = (CheckNode)enumer.nextElement();
            if (node.getUserObject() instanceof GroupFolderData) {
               this.foldersDirty = false;
               if (FolderNavigator.pendingFolder != null && FolderNavigator.pendingFolder.getRecordType() == RecordType.TASK && FolderNavigator.pendingFolder.getFolderCode() == ((GroupFolderData)node.getUserObject()).getFolderCode()) {
                  node.setChecked(true);
                  this.folderTree.setSelectionPath(new TreePath(node.getPath()));
                  FolderNavigator.pendingFolder = null;
                  this.folderTree.firePropertyChange("CheckActionEvent", false, true);
                  this.folderTree.repaint();
                  return false;
               }
            }
         }
      }

      // If the selection lies under another checked user, that user is shown. If it lies under the
      // unchecked signed-in user, the first checked user is shown instead.
      if (selectedAfterCheck != null) {
         if (selectedAfterCheck.isChecked() && ((UserInfoData)selectedAfterCheck.getUserObject()).getUserCode() != this.currentUser.getUserCode()) {
            this.contentPanel.selectUser((UserInfoData)selectedAfterCheck.getUserObject(), false);
         } else if (!selectedAfterCheck.isChecked() && ((UserInfoData)selectedAfterCheck.getUserObject()).getUserCode() == this.currentUser.getUserCode() && checkedUser != null) {
            this.contentPanel.selectUser(checkedUser, false);
         }
      }

      return true;
   }
}
