/*
 * Mails a task's notes: run loads the task into sender, and runSwingUpdate then turns the loaded
 * HTML notes into text and hands them to the host's mail sender.
 */
package app.task;

import app.tasks.Task;

import com.uvc.ui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.HtmlPane;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import common.item.BaseItem;

import java.util.ArrayList;

class MailTaskRunnable implements BackgroundTask {

  final BaseItem task;
  Task sender;
  final TaskModule owner;

  MailTaskRunnable(TaskModule aParent, BaseItem aTask) {
    owner = aParent;
    task = aTask;
    sender = new Task(owner.moduleHost);
  }

  @Override
  public void run() {
    sender.loadTask(task.getTypeCode(),
                          task.getItemCode(),
                          task.getOwner(), task.getRecordKey());
  }

  public void runSwingUpdate() {
    // The notes go through an HtmlPane so that reading its document returns the text content
    // rather than the markup, and that text becomes the mail body.
    HtmlPane notes = new HtmlPane();
    notes.setHtml(sender.data.notes);
    owner.setCursor(null);
    // The subject is the localized task label, a space, then the task subject; the recipient list
    // starts empty.
    try {
      String html_notes = notes.getDocument().getText(0, notes.getDocument().
          getLength());
      // send the task notes by mail
      owner.moduleHost.getBrowserHandler().sendMail(null,
          new ArrayList(),
          LocaleUtils.getString("Resources/Task/LocaleInfo",
                "UVC_Task:") + ' ' +
          sender.data.subject, html_notes, null, true, false);
    }
    catch (Throwable exc) {
      // No mail was handed on: the user is told so.
      UVCLogger.log(exc, null, true);
      DialogUtils.showMessage(DialogUtils.getFrameForComponent(owner), String.valueOf(exc),
          LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, false);
    }
  }

}
