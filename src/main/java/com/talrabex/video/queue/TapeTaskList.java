package com.talrabex.video.queue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class TapeTaskList {
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Ids start at 1, and 0 means no id yet. clear() resets the counter, so ids are reused after a
	 * clear.
	 */
	private final AtomicInteger atomIdx = new AtomicInteger(1);
	public CopyOnWriteArrayList<TapeTask> list = new CopyOnWriteArrayList<TapeTask>();

	public void clear() {
		list.clear();
		atomIdx.set(1);
	}

	/**
	 * Runs without the lock. It always resets state to NEW and the queue time, and keeps a nonzero
	 * taskId that the caller set.
	 */
	public TapeTask addTask(TapeTask task) {
		task.timeQueue = System.currentTimeMillis();
		task.state = TapeTaskState.NEW;
		if (task.taskId == 0) {
			task.taskId = atomIdx.getAndIncrement();
		}
		list.add(task);
		TapeRunner.println("==addTask  task.tapeId=" + task.tapeId + " task.file=" + task.fileDisk + " taskId=" + task.taskId);
		return task;
	}

	public synchronized boolean existTaskId(int taskId) {
		for (TapeTask task : list) {
			if (task.taskId == taskId)
				return true;
		}
		return false;
	}

	public synchronized TapeTask getTaskId(int taskId) {
		for (TapeTask task : list) {
			if (task.taskId == taskId)
				return task;
		}
		return null;
	}

	public synchronized boolean removeTask(TapeTask task) {
		return list.remove(task);
	}

	/**
	 * Формирование списка запросов для одного драйвера
	 * 
	 * @param oldTapeId - старый носитель
	 */
	public List<TapeTask> takeList(String runner, String oldTapeId, boolean merge) {
		ArrayList<TapeTask> res = new ArrayList<TapeTask>();
		lock.lock();
		try {
			if (list.size() > 0) {
				//если задано старое значение ленты
				//берем все заданния для текущей ленты
				if (oldTapeId != null) {
					for (TapeTask curTask : list) {
						if (curTask.runner == null) {
							if (oldTapeId.equals(curTask.tapeId)) {
								// проветка что главную ленты уже записали
								if(curTask.mainTape!=null && curTask.mainTape.state!=TapeTaskState.COMPLETE) {
									continue;
								}
								curTask.runner = runner;
								curTask.timeQueue = System.currentTimeMillis();
								res.add(curTask);
								TapeRunner.println("soft add " + runner + " to " + curTask.tapeId + " list.size=" + list.size());
							}
						}
					}
					if (merge) {
						return res;
					}
				}

				// Otherwise the first free tape is claimed through mapLabel2Drv.putIfAbsent, and
				// every free task for that tape goes to this runner.
				if (res.size() == 0) {
					TapeTask selTask = null;
					HashSet<String> skipTapeList = new HashSet<String>();
					ArrayList<TapeTask> removeTask = new ArrayList<TapeTask>();
					// берем первый элемент который не пренадлежит другому
					// драйверу
					// т.к. связка однота к одной то этот подход не
					// эффективен
					for (TapeTask curTask : list) {
						// проветка что главную ленты уже записали
						if(curTask.mainTape!=null && curTask.mainTape.state!=TapeTaskState.COMPLETE) {
							continue;
						}
						// ассаоциация с лентой еще не определена
						if (curTask.tapeId == null) {
							// A task without a tape cannot be assigned. It is marked ERROR and
							// dropped after the loop.
							TapeRunner.println("error task.tapeId=null " + runner + " to " + curTask.fileDisk);
							curTask.state = TapeTaskState.ERROR;
							removeTask.add(curTask);
							continue;
						}
						//если уже выбрана лента то добавляем ее
						if (selTask != null) {
							if (curTask.runner == null && curTask.tapeId.equals(selTask.tapeId) 
									&& !skipTapeList.contains(selTask.tapeId)) {
								// у одного носителя не может быть два
								// подключения к одному драйwру (это внутренней
								// тест, его надо отвязать)
								String newRun = TapeRunner.mapLabel2Drv.putIfAbsent(selTask.tapeId, runner);
								// The label is already bound to another runner, so this task is
								// skipped.
								if (newRun != null && !runner.equals(newRun)) {
									skipTapeList.add(newRun);
									continue;
								}
								curTask.runner = runner;
								curTask.timeQueue = System.currentTimeMillis();
								res.add(curTask);
								TapeRunner.println("soft switch " + runner + " to " + curTask.tapeId + " list.size=" + list.size());

							}
						} else {
							if (curTask.runner == null && !skipTapeList.contains(curTask.tapeId)) {
								// у одного носителя не может быть два
								// подключения к одному драйwру (это внутренней
								// тест, его надо отвязать)
								String newRun = TapeRunner.mapLabel2Drv.putIfAbsent(curTask.tapeId, runner);
								if (newRun != null && !runner.equals(newRun)) {
									skipTapeList.add(newRun);
									continue;
								}
								selTask = curTask;
								curTask.runner = runner;
								curTask.timeQueue = System.currentTimeMillis();
								res.add(curTask);
								TapeRunner.println("switch " + runner + " to " + curTask.tapeId + " list.size=" + list.size());
							}
						}
					}
					if(removeTask.size()>0) {
						list.removeAll(removeTask);
					}
				}

			}
		} finally {
			lock.unlock();
		}

		return res;
	}
}
