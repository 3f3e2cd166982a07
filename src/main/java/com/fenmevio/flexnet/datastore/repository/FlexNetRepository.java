package com.fenmevio.flexnet.datastore.repository;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.dataaccess.OnFlexPartSavedListener;
import com.fenmevio.flexnet.dataaccess.UserRepository;
import com.fenmevio.flexnet.datastore.model.Employee;
import com.fenmevio.flexnet.datastore.model.MenuItem;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

import java.util.List;

/**
 * Wraps one Realm instance. Reads run synchronously on the caller's thread. Writes run as async
 * transactions whose callbacks log the outcome.
 */
public class FlexNetRepository {
    private Logger logger = Logger.getLogger(FlexNetRepository.class);

    private Realm flexNetRealm;
    /**
     * Holds only the most recently started async transaction. Each write overwrites it.
     */
    private RealmAsyncTask flexNetRealmTask;

    public FlexNetRepository() {
        // A Realm instance can only be used on the thread that created it, so this repository
        // belongs to that thread.
        flexNetRealm = Realm.getDefaultInstance();
    }


    /* EMPLOYEE ------------------------------------------------------------------- */
    /**
     * Returns the list of all employees in the database
     * @return List of Employees
     */
    private RealmResults<Employee> getAllEmployees() {
        // Reopens the Realm if onDestroy closed it. Every method that touches flexNetRealm calls
        // this first.
        ensureRealmOpen();
        return flexNetRealm.where(Employee.class).findAll();
    }

    /**
     * Returns an Employee with the supplied Uuid
     * @param uuid
     * @return Employee
     */
    public Employee getEmployeeByUuid(String uuid) {
        ensureRealmOpen();
        // Returns null when no employee has this uuid.
        return flexNetRealm.where(Employee.class).equalTo("uuid", uuid).findFirst();
    }

    /**
     * Finds an Employee by his/her login data (matches a server to username/authenticationCode depending on current logon method)
     * @param employee
     * @return Employee
     */
    public Employee getEmployeeByLoginData(Employee employee) {
        ensureRealmOpen();
        RealmResults<Employee> employees = getEmployeesByLoginData(employee);
        // Null here means a null employee or a logon method with no query. Otherwise the first
        // match wins, and an empty result also gives null.
        if (employees == null) { return null; }
        return (!employees.isEmpty()) ? employees.first() : null;
    }

    /**
     * Maps Realm's database Employee entity to business logic's model User
     * @param employee
     * @return User
     */
    public User getUserFromEmployee(Employee employee){
        return EntityMapper.mapUserFromRealm(employee);
    }

    /**
     * Returns the Realm results of employees matching the login data,
     * depending on current logon method
     * @param employee
     * @return RealmResults<Employee>
     */
    private RealmResults<Employee> getEmployeesByLoginData(Employee employee) {
        if (employee == null) { return null; }
        // The logon method is read at call time, so which fields are matched follows the current
        // setting.
        LogonMethod currentLoginMethod = ApplicationSettings.getInstance().getCurrentLoginMethod();
        ensureRealmOpen();
        RealmResults<Employee> employees = null;
        if (currentLoginMethod == LogonMethod.STANDARD) {
            employees = flexNetRealm.where(Employee.class).
                    equalTo("serverName", employee.getServerName()).
                    equalTo("loginName", employee.getLoginName()).findAll();
        } else if (currentLoginMethod == LogonMethod.AUTHENTICATION_CODE) {
            employees = flexNetRealm.where(Employee.class).
                    equalTo("serverName", employee.getServerName()).
                    equalTo("authenticationCode", employee.getAuthenticationCode()).findAll();
        }

        // Stays null for any logon method other than STANDARD or AUTHENTICATION_CODE.
        return employees;
    }

    /**
     * Adding Employee asynchronously to local Realm database:
     * Using Realm's executeTransactionAsync - An asynchronous write transaction executes on a background thread, and invokes a callback method when complete.
     * This allows large commits to complete without blocking the UI thread.
     * @param entity
     */
    public void addEmployee(final Employee entity) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                // A missing or empty uuid aborts the transaction. Nothing is written and the
                // failure reaches onError below.
                if (entity.getUuid() == null || entity.getUuid().equals("")) {
                    throw new Error("Employee has no uuid");
                }
                realm.copyToRealm(entity);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                logger.info(String.format("Employee %s added", entity.getLoginName()));
                // The user uuid is only recorded once the commit succeeds, so a failed insert
                // leaves the stored uuid unchanged.
                ApplicationSettings.getInstance().setUserUuid(entity.getUuid());
                UserRepository.waitingEmployee = null;
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Adding employee to realm failed. %s", error.getMessage()));
            }
        });
    }

    /**
     * Update employee asynchronously to local Realm database:
     * Using Realm's executeTransactionAsync - An asynchronous write transaction executes on a background thread, and invokes a callback method when complete.
     * This allows large commits to complete without blocking the UI thread.
     * @param newEmployee - Employee to update
     */
    public void updateEmployee(final Employee newEmployee) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                // Matches on the primary key. It inserts when no matching row exists, otherwise it
                // overwrites the stored fields.
                realm.copyToRealmOrUpdate(newEmployee);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                logger.info(String.format("Employee %s updated", newEmployee.getLoginName()));
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Updating employee failed. %s", error.getMessage()));
            }
        });
    }

    /**
     * Delete employee asynchronously to local Realm database
     * Using Realm's executeTransactionAsync - An asynchronous write transaction executes on a background thread, and invokes a callback method when complete.
     * This allows large commits to complete without blocking the UI thread.
     * @param uuid Uuid of employee to delete
     */
    public void deleteEmployeeByUuid(final String uuid) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                // A uuid with no matching rows deletes nothing and still reports success.
                realm.where(Employee.class).equalTo("uuid", uuid).findAll().deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                logger.info("Employee deleted");
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Deleting employee from realm failed. %s", error.getMessage()));
            }
        });
    }

    /* FlexPart ------------------------------------------------------------------- */
    /**
     * Returns the FlexParts mapped from the MenuItem Realm objects for the given employee Uuid
     * @param employeeUuid
     * @return List of FlexParts
     */
    public List<FlexPart> getFlexPartsForEmployee(String employeeUuid) {
        ensureRealmOpen();
        // Returns an empty list when the employee has no menu items.
        return EntityMapper.mapFlexPartsFromMenuItem(flexNetRealm.where(MenuItem.class).equalTo("employeeUuid", employeeUuid).findAll());
    }

    /**
     * Assigns the supplied employee Uuid to the MenuItem and inserts it into the DB asynchronously
     * @param menuItem
     * @param employeeUuid
     */
    public void addMenuItemForEmployee(final MenuItem menuItem, final String employeeUuid) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Modifies the caller's object on the background thread before copying it.
                menuItem.setEmployeeUuid(employeeUuid);
                realm.copyToRealm(menuItem);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                logger.info(String.format("Menu Item %s added", menuItem.getName()));
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Adding Menu Item to realm failed. %s", error.getMessage()));
            }
        });
    }

    /**
     * Maps FlexParts into MenuItems, inserts them asynchronously and notifies the callback when done
     * @param fpList
     * @param uuid
     * @param cb
     */
    public void addFlexPartList(final List<FlexPart> fpList, final String uuid, final OnFlexPartSavedListener cb) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                // Mapping runs inside the background transaction. insert skips returning managed
                // copies, which none of the callers use.
                realm.insert(EntityMapper.mapMenuItemListFromFlexPartList(fpList, uuid));
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Called after the commit, and also on error, so the listener never waits in vain.
                cb.onTaskCompleted();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Adding Flex Part to realm failed. %s", error.getMessage()));
                cb.onTaskCompleted();
            }
        });
    }

    /**
     * Updates a MenuItem from supplied FlexPart and employee Uuid
     * @param flexPart
     * @param uuid
     */
    public void updateMenuItem(final FlexPart flexPart, final String uuid) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Delete and insert share one transaction, so either both apply or neither does.
                // All items with this name for the employee collapse into a single row.
                realm.where(MenuItem.class).equalTo("employeeUuid", uuid).equalTo("name", flexPart.getName()).findAll().deleteAllFromRealm();
                MenuItem menuItem = EntityMapper.mapMenuItemFromFlexPart(flexPart);
                menuItem.setEmployeeUuid(uuid);
                realm.insert(menuItem);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                logger.info(String.format("Flex Part %s updated", flexPart.getName()));
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Updating Flex Part %s failed. %s", flexPart.getName(), error.getMessage()));
            }
        });
    }

    /**
     * Takes the supplied FlexPart and adds it to the DB parented to the employee with the supplied Uuid
     * @param flexPart
     * @param employeeUuid
     */
    public void addFlexPartAsMenuItemForEmployee(final FlexPart flexPart, final String employeeUuid, final OnFlexPartSavedListener callbackListener) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MenuItem menuItem = EntityMapper.mapMenuItemFromFlexPart(flexPart);
                menuItem.setEmployeeUuid(employeeUuid);
                realm.copyToRealm(menuItem);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                logger.info(String.format("Flex Part %s added", flexPart.getName()));
                // Logs first and then notifies the listener, which is notified on error too.
                callbackListener.onTaskCompleted();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Adding Flex Part to realm failed. %s", error.getMessage()));
                callbackListener.onTaskCompleted();
            }
        });
    }

    /**
     * Deletes all MenuItems for the supplied Employee Uuid
     * @param employeeUuid
     */
    public void deleteMenuItemsForEmployee(final String employeeUuid) {
        ensureRealmOpen();
        flexNetRealmTask = flexNetRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                realm.where(MenuItem.class).equalTo("employeeUuid", employeeUuid).findAll().deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                logger.info("Menu Items deleted");
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                logger.error(String.format("Deleting menu items from realm failed. %s", error.getMessage()));
            }
        });
    }

    /* Server ------------------------------------------------------------------- */
    public boolean serverExist(String serverName){
        // Scans every employee. Null server names are skipped, so a null serverName argument never
        // matches.
        for (Employee employee : getAllEmployees()) {
            if (employee.getServerName() != null && employee.getServerName().equals(serverName)) {
                return true;
            }
        }
        return false;
    }

    public String getServerApiVersion(String serverName){
        ensureRealmOpen();
        // Uses the first employee stored for this server.
        return flexNetRealm.where(Employee.class).equalTo("serverName", serverName).findFirst().getServerVersion();
    }

    /* Helpers ------------------------------------------------------------------- */
    private void ensureRealmOpen() {
        // Gets a fresh instance on the current thread.
        if (flexNetRealm.isClosed()) {
            flexNetRealm = Realm.getDefaultInstance();
        }
    }

    /* LifeCycle ------------------------------------------------------------------- */
    /**
     * Cancels the last pending asynchronous transaction so that its OnSuccess/OnError callbacks are not executed.
     */
    public void onStop() {
        // When returns an object of RealmAsyncTask type, the transaction can be canceled at any time before it completes.
        if (flexNetRealmTask != null && !flexNetRealmTask.isCancelled()) {
            // Only the latest transaction can be cancelled. Earlier ones still run and fire their
            // callbacks.
            flexNetRealmTask.cancel();
        }
    }

    public void onDestroy() {
        // A later call on this repository reopens the Realm through ensureRealmOpen.
        flexNetRealm.close();
    }
}
